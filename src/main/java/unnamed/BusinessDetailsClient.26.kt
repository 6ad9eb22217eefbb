package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn

class BusinessDetailsClient(
    private val env: Environment,
    val tokenProvider: TokenProvider,
    val logger: (String, String, String) -> Unit
) {
    companion object

    private val clientState = MutableStateFlow<HttpClient?>(null)
    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val errorMapper = ErrorMapper()
    private val json = Json { ignoreUnknownKeys = true }
    private var accessToken: String = ""
    private var refreshToken: String = ""
    private var correlationId: String? = null
    private var requestId: String? = null

    suspend fun getVatObligations(
        vrn: String,
        from: String,
        to: String,
        accept: String = "1.0",
        sandboxHeader: String? = null
    ): Result<VatObligations> {
        // Form-URL-encoding escapes the dates before they go in the query string.
        val params = Parameters.build {
            append("from", from)
            append("to", to)
        }.formUrlEncode()
        val uri = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/obligations?$params"
        // Exceptions thrown inside mapCatching, including decode errors, become a failed Result
        // before handleResult sees them.
        return deleteAndGetCorrelationId(uri, accept, sandboxHeader).mapCatching { response ->
            if (response.status.isSuccess()) {
                val responseText = response.bodyAsText()
                // Unknown JSON fields are ignored; the list is re-sorted and rewrapped, so callers
                // always get it in comparator order.
                val obligation = json.decodeFromString(VatObligations.serializer(), responseText).obligations
                    .sortedWith(ObligationDateComparator())
                VatObligations(obligation)
            } else if (response.status == HttpStatusCode.NotFound) {
                // A 404 is returned as a success with no obligations, not as a failure, so callers
                // can't tell "none due" from "not found".
                VatObligations(emptyList())
            } else {
                val errorString = response.bodyAsText()
                // The message carries the URI, status and raw body so a failure can be traced to
                // the exact request.
                throw Exception("$uri:\n${response.status}\n$errorString")
            }
        }.handleResult()
    }

    suspend fun submitVatReturn(
        vrn: String,
        vatReturn: VatReturn,
        accept: String = "1.0",
        sandboxHeader: String? = null
    ): Result<PostResult> {
        val uri = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/returns"
        val body = Json.encodeToString(VatReturn.serializer(), vatReturn)

        return sendWithClient(uri, body, accept, sandboxHeader)
    }

    suspend fun getVatReturn(
        vrn: String,
        periodKey: String,
        accept: String = "1.0",
        sandboxHeader: String? = null
    ): Result<VatReturn> {
        val url =
            "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/returns/$periodKey"
        return deleteAndGetCorrelationId(url, accept, sandboxHeader).mapCatching { response ->
            if (response.status.isSuccess()) {
                val vatReturnTxt = response.bodyAsText()
                val vatReturn =
                    json.decodeFromString(VatReturn.serializer(), vatReturnTxt)
                // Tags the return with the bracketed URL and the sandbox header (empty when null)
                // followed by "!HMRC".
                vatReturn.sourceMapping = Pair("[$url]", "${sandboxHeader ?: ""}!HMRC")
                vatReturn
            } else {
                val errorString = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$errorString")
            }
        }.handleResult()
    }
}
