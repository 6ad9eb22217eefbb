package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.finalreturn.HmrcHeldFinancialDetails
import uk.co.norviria.pcitsabridge.data.finalreturn.StudentLoanBenefitsInKind

class BusinessDetailsClient {

    private val apiConfig: ApiConfig

    val sessionStore: SessionStore

    val logger: (String, String, String) -> Unit

    private val requestTimes: CopyOnWriteArrayList<Long>

    private val requestRecorder: RequestRecorder

    private val json: Json

    private val clientFlow: MutableStateFlow<HttpClient>

    private var sessionKey: String

    private var correlationId: String?

    companion object

    /**
     * Retrieves student loan benefits in kind entry
     */
    suspend fun fetchStudentLoanBenefits(
        nino: String,
        taxYear: String,
        employmentId: String,
        token: String?
    ): Result<StudentLoanBenefitsInKind?> {
        // The path uses the NINO after stripNonAlphanumeric, not the raw argument, so the cleaned
        // value is what appears in the URL.
        val strippedNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/${strippedNino}/${taxYear}/${employmentId}/benefit-in-kind/student-loans"
        val version = "2.0"

        return handleApiResult(deleteAndGetCorrelationId(url, version, token).mapCatching { response ->
            when {
                response.status.isSuccess() -> {
                    val payload = response.bodyAsText()
                    // A body that fails to decode also ends up as a failed Result, because this
                    // runs inside mapCatching.
                    json.decodeFromString<StudentLoanBenefitsInKind>(payload)
                }
                // A 404 gives a successful null result rather than a failure, so callers can tell
                // "no entry" apart from an error.
                response.status == HttpStatusCode.NotFound -> {
                    null
                }
                else -> {
                    val body = response.bodyAsText()
                    // Any other status becomes a failed Result whose message carries the URL,
                    // status and response body.
                    throw Exception("$url:\n${response.status}\n$body")
                }
            }
        })
    }

    /**
     * Retrieves financial details held by HMRC
     */
    suspend fun fetchFinancialDetailsHeld(
        nino: String,
        taxYear: String,
        employmentId: String,
        token: String?
    ): Result<HmrcHeldFinancialDetails?> {
        val strippedNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/${strippedNino}/${taxYear}/${employmentId}/financial-details"
        val version = "2.0"

        return handleApiResult(deleteAndGetCorrelationId(url, version, token).mapCatching { response ->
            when {
                response.status.isSuccess() -> {
                    val payload = response.bodyAsText()
                    val details = json.decodeFromString<HmrcHeldFinancialDetails>(payload)

                    // A missing off-payroll flag is treated as false
                    details.copy(
                        employment = details.employment?.run {
                            // Only a present employment is changed. A null employment stays null,
                            // and an explicit true or false is kept as is.
                            if (offPayrollWorker == null) copy(offPayrollWorker = false) else this
                        }
                    )
                }
                response.status == HttpStatusCode.NotFound -> {
                    null
                }
                else -> {
                    val body = response.bodyAsText()
                    throw Exception("$url:\n${response.status}\n$body")
                }
            }
        })
    }
}
