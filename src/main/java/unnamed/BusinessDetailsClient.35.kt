package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.preparePut
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit
) {
    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val errorMapper: ErrorMapper = ErrorMapper()

    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val clientState = MutableStateFlow<HttpClient?>(null)

    private var clientId: String = ""
    private var clientSecret: String = ""
    private var accessToken: String? = null
    private var refreshToken: String? = null
    private var redirectUri: String = ""
    private var baseUrl: String = ""
    private var deviceId: String = ""
    private var userAgent: String = ""
    private var vendorVersion: String? = null
    private var sandboxMode: Boolean? = null

    companion object

    // GETs [host] with the HMRC Accept header for [headerVersion];
    // the test scenario header is only sent in test mode.
    suspend fun sendGet(
        host: String,
        headerVersion: String,
        featureScenario: String? = null,
        clientParam: HttpClient? = null
    ): Result<HttpResponse> = handleResult(runCatching {
        // An explicit client wins. Otherwise createClient is tried, and null fails the Result with
        // the host in the message.
        val activeClient = clientParam ?: createClient() ?: throw Exception("$host: No HTTP client available")
        // The start time from reserveSlot goes to shortenDeadline once the response arrives; a
        // request that throws skips that call.
        val startTime = reserveSlot()
        val url = host
        // For headerVersion "1.0" this gives "application/vnd.hmrc.1.0+json".
        val acceptHeader = "application/vnd.hmrc.${headerVersion}+json"
        val requestBuilder = HttpRequestBuilder().apply {
            url(url)
            header(HttpHeaders.Accept, acceptHeader)
            if (featureScenario != null && isTestMode()) {
                header("Gov-Test-Scenario", featureScenario)
            }
            addGovHeaders(this)
            method = HttpMethod.Get
        }
        val response = activeClient.request(requestBuilder)
        shortenDeadline(startTime)
        response
    })

    // PUTs [requestBody] as JSON and returns the X-CorrelationId header of a successful response.
    private suspend fun putWithCorrelation(
        host: String,
        requestBody: String,
        headerVersion: String,
        featureScenario: String? = null,
        clientParam: HttpClient? = null
    ): Result<String> = handleResult(runCatching {
        val activeClient = clientParam ?: createClient() ?: throw Exception("$host: No HTTP client available")
        val startTime = reserveSlot()
        val url = host
        val acceptHeader = "application/vnd.hmrc.$headerVersion+json"
        val requestBuilder = HttpRequestBuilder().apply {
            method = HttpMethod.Put
            url(url)
            header(HttpHeaders.Accept, acceptHeader)
            if (featureScenario != null && isTestMode()) {
                header("Gov-Test-Scenario", featureScenario)
                // This is only sent together with the scenario header, so outside test mode
                // temporal validations are never suspended.
                header("suspend-temporal-validations", true)
            }
            addGovHeaders(this)
            // A blank body sends no content at all, so no JSON content type is set either.
            if (requestBody.isNotBlank()) {
                setBody(TextContent(requestBody, ContentType.Application.Json))
            }
        }
        val response = activeClient.preparePut(requestBuilder).execute()
        shortenDeadline(startTime)
        if (response.status.isSuccess()) {
            // A success without X-CorrelationId still returns fixed placeholder text rather than
            // failing, so callers cannot tell it from a real id by the Result alone.
            response.headers["X-CorrelationId"] ?: "No correlation id returned"
        } else {
            // Non-2xx statuses throw with the host, status and body text, and runCatching turns
            // this into a failed Result that goes to handleResult.
            throw Exception("$host:\n${response.status}\n${response.bodyAsText()}")
        }
    })
}
