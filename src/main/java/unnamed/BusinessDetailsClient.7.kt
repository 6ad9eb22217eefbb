package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessList
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.TestUserRequest

class BusinessDetailsClient(
    private val deviceInfo: DeviceInfo,
    private val appConfig: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val rateLimitDetected: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private val json: Json,
    private val appClient: MutableStateFlow<HttpClient>,
    private var useTestEndpoints: String,
    private var tokenProvider: String,
) {
    private var currentToken: String? = null

    companion object

    // ====================
    // Quarterly Types
    // ====================

    /**
     * Submit the quarterly type choice for a tax year.
     */
    suspend fun postQuarterlyType(
        nino: String,
        taxYear: String,
        taxYearType: String,
        choice: String,
        apiVersionOverride: String = "2.0",
        correlationIdOverride: String? = null,
    ): Result<String> {
        val quarterlyTypeChoice = QuarterlyTypeChoice(choice)
        val base = getBaseUrl()
        // Whitespace and separators are stripped from the NINO before it goes into the path, so
        // "AB 12 34 56 C" becomes "AB123456C".
        val url = "${base}individuals/business/details/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$taxYearType"
        val body = json.encodeToString(QuarterlyTypeChoice.serializer(), quarterlyTypeChoice)
        return submitRequest(url, body, apiVersionOverride, correlationIdOverride)
    }

    // ====================
    // Business List
    // ====================

    /**
     * Fetch list of businesses for an individual.
     */
    suspend fun fetchBusinessList(
        nino: String,
        apiVersionOverride: String = "2.0",
        correlationIdOverride: String? = null,
    ): Result<List<BusinessSummary>> {
        val base = getBaseUrl()
        val url = "${base}individuals/business/details/${HmrcValidation.stripNonAlphanumeric(nino)}/list"
        return deleteAndGetCorrelationId(url, apiVersionOverride, correlationIdOverride).mapCatching { response ->
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                val businessList = json.decodeFromString(BusinessList.serializer(), body)
                // Callers receive businesses in BusinessSummaryComparator order, not the order the
                // service returned.
                businessList.listOfBusinesses.sortedWith(BusinessSummaryComparator())
            } else if (response.status == HttpStatusCode.NotFound) {
                // A 404 is treated as an individual with no businesses, so callers get a
                // successful empty list rather than a failure.
                emptyList<BusinessSummary>()  // No businesses, return empty list
            } else {
                Log.w("Failed to get businessList: ${response.status} : ${response.bodyAsText()}")
                val status = response.status
                val body = response.bodyAsText()
                // Thrown inside mapCatching, so it reaches the caller as a failed Result carrying
                // the URL, status and body.
                throw Exception("$url:\n$status\n$body")
            }
        }.processResult()
    }

    // ====================
    // Test User Creation
    // ====================

    /**
     * Create a test individual.
     */
    suspend fun createIndividualTestUser(
        request: TestUserRequest,
        apiVersionOverride: String = "1.0",
    ): Result<PostResult> {
        // If no client is available, its failure is returned at once and no request is built or
        // sent.
        val client = getAppClient().getOrElse { return Result.failure(it) }
        val base = getBaseUrl()
        val url = "${base}create-test-user/individuals"
        // Encoded with the default Json instance, not the injected json configuration.
        val body = Json.encodeToString(TestUserRequest.serializer(), request)
        return postRequest(url, body, apiVersionOverride, null, client)
    }

    /**
     * Create a test agent.
     */
    suspend fun createAgentTestUser(
        request: TestUserRequest,
        apiVersionOverride: String = "1.0",
    ): Result<PostResult> {
        // If no client is available, its failure is returned at once and no request is built or
        // sent.
        val client = getAppClient().getOrElse { return Result.failure(it) }
        val base = getBaseUrl()
        val url = "${base}create-test-user/agents"
        val body = Json.encodeToString(TestUserRequest.serializer(), request)
        return postRequest(url, body, apiVersionOverride, null, client)
    }
}
