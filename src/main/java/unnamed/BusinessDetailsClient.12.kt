package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.HMRCAssist

class BusinessDetailsClient(
    private val settingsStore: SettingsStore,
    private val tokenProvider: TokenProvider,
    private val logger: (String, String, String) -> Unit,
) {
    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val errorMapper: HttpErrorMapper = HttpErrorMapper()
    /**
     * Unknown response fields are ignored, so extra fields in a response do not fail decoding.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }
    private val client: MutableStateFlow<HttpClient> = MutableStateFlow(HttpClient())
    private lateinit var apiRoot: String
    private var sessionId: String? = null

    companion object

    suspend fun fetchObligations(businessId: String, version: String = "3.0", requestId: String? = null): Result<FinalDeclarationObligations> = runCatching {
        val url = "${getBaseUrl()}obligations/details/${UrlEncoding.encode(businessId)}/crystallisation"
        // A failure from sign is rethrown here and so also ends as a failed Result.
        val resp = sign(url, version, requestId).getOrThrow()
        if (resp.status.isSuccess()) {
            json.decodeFromString(FinalDeclarationObligations.serializer(), resp.bodyAsText())
        } else if (resp.status == HttpStatusCode.NotFound) {
            // No outstanding obligations
            FinalDeclarationObligations(emptyList())
        } else {
            // Any other status becomes a failed Result through runCatching, carrying the URL,
            // status and body.
            throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
        }
    }

    suspend fun fetchAssistReport(selfEmploymentId: String, incomeSourceType: String, taxYear: String, version: String = "1.0", requestId: String? = null): Result<uk.co.norviria.pcitsabridge.data.HMRCAssist> {
        // Only the id is URL-encoded; incomeSourceType and taxYear must already be path-safe.
        val url = "${getBaseUrl()}individuals/self-assessment/assist/reports/${UrlEncoding.encode(selfEmploymentId)}/$incomeSourceType/$taxYear"
        return mapApiErrors(send(url, "", version, requestId).mapCatching {
            val text = it.getBodyText()
            // An empty body means there is no report
            if (text.isBlank()) uk.co.norviria.pcitsabridge.data.HMRCAssist("", selfEmploymentId, incomeSourceType, taxYear, "", emptyList())
            else json.decodeFromString(uk.co.norviria.pcitsabridge.data.HMRCAssist.serializer(), text)
        })
    }

    suspend fun acknowledgeReport(nino: String, assist: uk.co.norviria.pcitsabridge.data.HMRCAssist, version: String = "1.0", requestId: String? = null): Result<Unit> {
        // A blank report id means there is nothing to acknowledge, so no request is sent and
        // success is returned.
        if (assist.reportId.isBlank()) return Result.success(Unit)

        // reportId and correlationId go into the path unencoded.
        val url = "${getBaseUrl()}individuals/self-assessment/assist/reports/acknowledge/${UrlEncoding.encode(nino)}/${assist.reportId}/${assist.correlationId}"
        return mapApiErrors(send(url, "", version, requestId).mapCatching { })
    }

    suspend fun triggerCalculation(nino: String, taxYear: String, calculationType: String, version: String = "8.0", requestId: String? = null): Result<String> {
        val url = "${getBaseUrl()}individuals/calculations/${UrlEncoding.encode(nino)}/self-assessment/$taxYear/trigger/$calculationType"
        val result = send(url, "", version, requestId)
        if (result.isSuccess) {
            val raw = result.getOrThrow().getBodyText()
            val obj = json.decodeFromString(JsonObject.serializer(), raw)
            // A response without calculationId, or a body that is not a JSON object, throws from
            // here instead of coming back as a failed Result.
            return Result.success(obj["calculationId"]!!.jsonPrimitive.content)
        }
        result.exceptionOrNull()?.let { return Result.failure(it) }
        return Result.failure(Exception("Unknown error"))
    }

}
