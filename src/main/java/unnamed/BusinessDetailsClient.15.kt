package unnamed

import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel

/**
 * Wraps the state-benefits endpoints under baseUrl(). Paths start
 * individuals/state-benefits/{nino}/{taxYear}; only nino goes through PathSegments.segment. The
 * accept header defaults to "2.0".
 */
class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (tag: String, method: String, message: String ) -> Unit,
    private val requestTimes: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private val json: Json,
    private val clientState: MutableStateFlow<HttpClient>
) {
    companion object

    /**
     * Sends the payload as JSON. On success, yields only the new benefitId text, not the whole
     * response.
     */
    suspend fun createStateBenefit(nino: String, taxYear: String, payload: StateBenefitsDataModel.CreateStateBenefit, acceptHeader: String = "2.0", contTypeHeader: String? = null): Result<String> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear"
        val body = json.encodeToString(StateBenefitsDataModel.CreateStateBenefit.serializer(), payload)
        // A missing "benefitId" in the response body ends as a failed result
        return sendWithClient(url, body, acceptHeader, contTypeHeader).mapCatching { response ->
            json.decodeFromString(JsonObject.serializer(), response.bodyText)["benefitId"]!!.jsonPrimitive.content
        }
    }
    suspend fun getStateBenefit(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", contTypeHeader: String? = null): Result<String> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId"
        return submitPost(url, acceptHeader, contTypeHeader)
    }
    suspend fun getStateBenefitAmounts(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", contTypeHeader: String? = null): Result<String> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId/amounts"
        return submitPost(url, acceptHeader, contTypeHeader)
    }
    suspend fun ignoreStateBenefit(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", contTypeHeader: String? = null): Result<PostResult> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId/ignore"
        // This call and unignore take no payload, so an empty string is sent as the body. The raw
        // PostResult comes back.
        return sendWithClient(url, "", acceptHeader, contTypeHeader)
    }
    suspend fun unignoreStateBenefit(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", contTypeHeader: String? = null): Result<PostResult> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId/unignore"
        return sendWithClient(url, "", acceptHeader, contTypeHeader)
    }
    suspend fun amendStateBenefitDate(nino: String,taxYear: String, benefitId: String, payload: StateBenefitsDataModel.AmendStateBenefitDate, acceptHeader: String = "2.0", contTypeHeader: String? = null): Result<Unit> {
        // This is the same path as getStateBenefit; only the sending call differs.
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId"
        val body = json.encodeToString(StateBenefitsDataModel.AmendStateBenefitDate.serializer(), payload)
        // Drops the response body, so the result only tells success from failure. Send failures
        // pass through unchanged.
        return sendWithClientAlt(url, body, acceptHeader, contTypeHeader).mapCatching { }
    }
}
