package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.source.DataStruct

// This file shows part of the class BusinessDetailsClient: the HTTP helpers that delete a
// resource and read its correlation id, fetch a result and upload a data structure.
// Members used here, declared in other parts:
//   private fun createClient(): HttpClient?
//   private suspend fun reserveSlot(): Long
//   private fun isTestMode(): Boolean
//   private fun addGovHeaders(builder: HttpRequestBuilder)
//   private fun shortenDeadline(deadline: Long)
//   private suspend fun fetchHttpResponse(url: String, method: String, extras: String?, client: HttpClient? = null): Result<HttpResponse>
//   private suspend fun sendWithClient(url: String, body: String, version: String, method: String, client: HttpClient? = null): Result<String>
//   private suspend fun sendWithClientAlt(url: String, body: String, version: String, method: String, client: HttpClient? = null): Result<PostResult>
//   fun <T> Result<T>.mapFailure(): Result<T>
class BusinessDetailsClient(
    private val settingsStore: SettingsStore,
    private val tokenProvider: TokenProvider,
    private val logger: (level: String, operation: String, message: String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private val json: Json
) {
    companion object

    private val httpClientState = MutableStateFlow<HttpClient?>(null)
    private var clientId: String = ""
    private var clientSecret: String = ""
    private var accessToken: String? = null
    private var refreshToken: String? = null
    private var baseUrl: String = ""
    private var authUrl: String = ""
    private var redirectUri: String = ""
    private var scope: String = ""

    private suspend fun deleteAndGetCorrelationId(
        url: String,
        apiVersion: String,
        userData: String? = null,
        client: HttpClient? = null
    ): Result<String> = runCatching {
        // A client passed by the caller wins; if none can be made, runCatching turns the exception
        // into a failed Result.
        val httpClient = client ?: createClient() ?: throw Exception("$url: No HTTP client available")
        val startTime = reserveSlot()
        val builder = HttpRequestBuilder().apply {
            this.method = io.ktor.http.HttpMethod.Delete
            url(url)

            // A version of "1.0" gives "application/vnd.hmrc.1.0+json".
            header(HttpHeaders.Accept, "application/vnd.hmrc.${apiVersion}+json")

            // Test-scenario headers are sent only when userData is given and test mode is on.
            if (userData != null && isTestMode()) {
                header("Gov-Test-Scenario", userData)
                header("suspend-temporal-validations", true)
            }

            addGovHeaders(this)

            // The method is set to DELETE again after addGovHeaders, so the request always goes
            // out as DELETE whatever that helper does to the builder.
            this.method = io.ktor.http.HttpMethod.Delete
        }

        val response: HttpResponse = httpClient.request(builder)
        // This is reached only once a response arrives, so a request that throws never calls
        // shortenDeadline for the reserved slot.
        shortenDeadline(startTime)

        if (response.status.isSuccess()){
            // A success without an X-CorrelationId header still succeeds and returns this
            // placeholder text instead of an id.
            response.headers["X-CorrelationId"]?: "No correlation id returned"
        } else {
            throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
        }
    }.mapFailure()

    private suspend fun fetchResult(
        url: String,
        version: String,
        method: String,
        extras: String?
    ): ApiResult {
        // A transport failure is thrown here rather than returned as ApiResult.Failure.
        val response = fetchHttpResponse(
            url,
            method,
            extras
        ).getOrThrow()

        // 404 and 401 get their own results, and 403 omits the response body; any other error
        // status includes version, status, body and url.
        if (!response.status.isSuccess()) {
            if (response.status == HttpStatusCode.NotFound){
                return ApiResult.NotFound
            } else if (response.status == HttpStatusCode.Unauthorized) {
                return ApiResult.NotAuthorized
            } else if (response.status == HttpStatusCode.Forbidden) {
                return ApiResult.Failure(
                    Exception(
                        "No permission to access $url",
                    )
                )
            } else {
                return ApiResult.Failure(
                    Exception(
                        "$version:\n${response.status}\n${response.bodyAsText()}\n$url",
                    )
                )
            }
        }

        val jsonString = response.bodyAsText()

        // Outside test mode, or with no extras, the tag is just "!HMRC"; with extras "abc" in test
        // mode it becomes "abc!HMRC".
        val f = if (extras != null && isTestMode()) extras else ""
        return ApiResult.Success(
            DataStructFactory.create(
                DataStructSerializer.deserialize(jsonString, version),
                "$f!HMRC",
                url,
                jsonString,
            )
        )
    }

    private suspend fun uploadStruct(
        url: String,
        data: DataStruct,
        version: String,
        method: String,
    ): Result<String> {
        val jsonString = json.encodeToString(
            value = data
        )
        return sendWithClient(url, jsonString, version, method)
    }

    private suspend fun uploadStructForResult(
        url: String,
        data: DataStruct,
        version: String,
        method: String,
    ): Result<PostResult> {
        val jsonString = json.encodeToString(
            value = data
        )
        return sendWithClientAlt(url, jsonString, version, method)
    }

}
