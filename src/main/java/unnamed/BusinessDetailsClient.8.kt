package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ParametersBuilder
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.TestBusiness

// This file shows part of the class BusinessDetailsClient. This part covers the calls that
// amend itsa status, save test businesses, fetch vendor state and fetch business details.
// Used here, declared in other parts:
//   private fun getBaseUrl(): String
//   private suspend fun sendWithClient(url: String, body: String, hmrcVersion: String, testScenario: String?, client: HttpClient (defaulted)): Result<PostResult>
//   private suspend fun deleteAndGetCorrelationId(url: String, hmrcVersion: String, testScenario: String? (defaulted), client: HttpClient (defaulted)): Result<String>
//   private suspend fun fetchResponse(url: String, hmrcVersion: String, testScenario: String?, client: HttpClient (defaulted)): Result<HttpResponse>
//   fun <T> Result<T>.processResult(): Result<T>
class BusinessDetailsClient(
    private val settingsStore: BridgeSettingsStore,
    val tokenProvider: AppTokenProvider,
    val logger: (String, String, String) -> Unit
) {
    private val requestTimestamps = CopyOnWriteArrayList<Long>()

    private val errorMapper = ErrorMapper()

    /**
     * Unknown response fields are skipped instead of failing decoding. With explicitNulls off,
     * null properties are left out of encoded bodies, and missing ones decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val clientState = MutableStateFlow(HttpClient())

    private lateinit var baseUrl: String

    suspend fun amendItsaStatus(
        nino: String,
        businessId: String,
        status: IndividualItsaStatus,
        hmrcVersion: String = "1.0"
    ): Result<PostResult> {
        // Only the first status element is sent, and any others are ignored. An empty list fails
        // here before any request is made.
        val amendStatus = status.itsaStatuses.firstOrNull()
            ?: return Result.failure(Exception("No itsa test status to amend"))
        val url = "${getBaseUrl()}individuals/self-assessment-test-support/itsa-status/" +
                "${HmrcValidation.encode(nino)}/$businessId"
        val body = json.encodeToString(
            IndividualItsaStatus.ItsaStatusElement.serializer(),
            amendStatus
        )
        // This passes no test scenario, unlike fetchBusinessDetail, which forwards one.
        return sendWithClient(url, body, hmrcVersion, null)
    }

    suspend fun saveTestBusiness(
        nino: String,
        business: TestBusiness,
        hmrcVersion: String = "1.0"
    ): Result<PostResult> {
        val url = "${getBaseUrl()}individuals/self-assessment-test-support/business/" +
                HmrcValidation.encode(nino)
        val body = json.encodeToString(TestBusiness.serializer(), business)
        return sendWithClient(url, body, hmrcVersion, null)
    }

    suspend fun fetchVendorState(
        nino: String,
        hmrcVersion: String = "1.0"
    ): Result<String> {
        // A blank NINO is rejected before any URL is built or any request is sent.
        if (nino.isBlank()) return Result.failure(Exception("NINO cannot be blank for deleteTestData"))
        // ParametersBuilder form-URL-encodes the NINO into the query string, unlike the path
        // segments, which go through HmrcValidation.encode.
        val parameters = ParametersBuilder().apply { append("nino", nino) }.build()
        val url = "${getBaseUrl()}individuals/self-assessment-test-support/vendor-state?" +
                parameters.formUrlEncode()
        return deleteAndGetCorrelationId(url, hmrcVersion)
    }

    suspend fun fetchBusinessDetail(
        nino: String,
        businessId: String,
        hmrcVersion: String = "2.0",
        testScenario: String? = null
    ): Result<BusinessDetail> {
        val url = "${getBaseUrl()}individuals/business/details/" +
                "${HmrcValidation.encode(nino)}/$businessId"
        // mapCatching turns both a decode error and a non-success status into a failed Result. The
        // message carries the URL, the status and the response body.
        return fetchResponse(url, hmrcVersion, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                json.decodeFromString(BusinessDetail.serializer(), response.bodyAsText())
            } else {
                throw Exception(
                    "$url:\n${response.status}\n${response.bodyAsText()}"
                )
            }
        }.processResult()
    }

    companion object
}
