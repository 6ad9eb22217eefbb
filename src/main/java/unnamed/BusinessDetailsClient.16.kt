package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.finalreturn.Employment
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIds
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel

class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
) {
    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val session = ClientSession()
    /**
     * Unknown fields in responses are ignored, so extra fields in a response do not break
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val httpClient = MutableStateFlow(HttpClient())
    private var accessToken: String = ""
    private var refreshToken: String = ""
    private var userId: String? = null

    suspend fun amendStateBenefitAmount(
        nino: String,
        taxYear: String,
        benefitId: String,
        amount: StateBenefitsDataModel.AmendStateBenefitAmount,
        version: String = "2.0",
        correlationId: String? = null,
    ): Result<Unit> {
        // Only the nino is stripped of non-alphanumeric characters; taxYear and benefitId go into
        // the path as given.
        val url = "${baseUrl}individuals/state-benefits/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$benefitId/amounts"
        val body = json.encodeToString(amount)
        // The response is discarded, so the Result only reports whether the request succeeded.
        return sendWithClient(url, body, version, correlationId).mapCatching { }
    }

    suspend fun fetchEmploymentIds(nino: String, taxYear: String, correlationId: String?): Result<EmploymentIds> {
        val url = "${baseUrl}individuals/employments-income/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear"
        return deleteAndGetCorrelationId(
            url,
            "2.0",
            correlationId,
        ).mapCatching {
                when {
                    it.status.isSuccess() -> json.decodeFromString<EmploymentIds>(it.bodyAsText())
                    // A 404 is treated as "no employments", so callers get an empty EmploymentIds
                    // instead of a failure.
                    it.status == HttpStatusCode.NotFound -> EmploymentIds(emptyList(), emptyList())
                    else -> throw Exception("$url:\n${it.status}\n${it.bodyAsText()}")
                }
            }.processResult()
    }

    suspend fun fetchEmployment(nino: String, taxYear: String, employmentId: String, source: String?): Result<Employment> {
        val url = "${baseUrl}individuals/employments-income/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$employmentId"
        return deleteAndGetCorrelationId(
            url,
            "2.0",
            // Fixed placeholder employment ids are sent with a fixed source value
            when (employmentId) {
                "00000000-0000-4000-8000-000000000000" -> "HMRC_EMPLOYMENT"
                "00000000-0000-4000-8000-000000000001" -> "HMRC_IGNORED"
                else -> source
            },
        ).mapCatching {
                when {
                    // Unlike fetchEmploymentIds, every non-success status here, 404 included,
                    // becomes a failure whose message carries the URL, status and response body.
                    it.status.isSuccess() -> json.decodeFromString<Employment>(it.bodyAsText())
                    else -> throw Exception("$url:\n${it.status}\n${it.bodyAsText()}")
                }
            }.processResult()
    }

    companion object
}
