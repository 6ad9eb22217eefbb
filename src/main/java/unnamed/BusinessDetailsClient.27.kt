package unnamed

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties

@StabilityInferred(parameters = 0)
class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private val json: Json,
    private val clientState: MutableStateFlow<HttpClient?>,
    private var hmrcBaseUrl: String,
    private var phpBaseUrl: String,
    private var hmrcRefreshToken: String?,
) {

    suspend fun getFinancialDetails(
        utr: String,
        penalty: VatPenalties.LatePaymentPenalty.VatPenaltyDetail,
        govVendorVersion: String = "1.0",
        govClientPublicIp: String? = null,
    ): Result<VatFinancialDetails> {
        val url = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(utr)}/financial-details/${penalty.penaltyChargeReference}"
        // A failed request result is passed through unchanged
        val result = deleteAndGetCorrelationId(url, govVendorVersion, govClientPublicIp).mapCatching { response ->
            val text = if (response.status.isSuccess()) {
                response.bodyAsText()
            } else {
                // Throwing inside mapCatching turns any non-success status into a failed Result
                // whose message holds the URL, status and body.
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }

            // A body that fails to decode also ends up as a failed Result rather than escaping as
            // an exception.
            json.decodeFromString<VatFinancialDetails>(text)
        }
        return ResultHandler.handle(result)
    }

    suspend fun getPayments2(
        utr: String,
        startDate: String,
        finishDate: String,
        govVendorVersion: String = "1.0",
        govClientPublicIp: String? = null,
    ): Result<VatPayments> {
        val params = ParametersBuilder().apply {
            append("from", startDate)
            append("to", finishDate)
        }.build()

        // Only the digits of utr go into the path, and the from and to dates are form-URL-encoded.
        val url = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(utr)}/payments?${params.formUrlEncode()}"
        val result = deleteAndGetCorrelationId(url, govVendorVersion, govClientPublicIp).mapCatching { response ->
            when {
                response.status.isSuccess() -> {
                    val text = response.bodyAsText()
                    // Payments are re-sorted with PaymentDateComparator and rewrapped, so the
                    // result never keeps the server's order.
                    val payments = json.decodeFromString<VatPayments>(text).payments.sortedWith(PaymentDateComparator())
                    VatPayments(payments)
                }

                // A 404 from the payments endpoint is treated as having no payments, so callers
                // get an empty list instead of a failure.
                response.status == HttpStatusCode.NotFound -> VatPayments(emptyList())
                else -> throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
        }
        return ResultHandler.handle(result)
    }

    companion object
}
