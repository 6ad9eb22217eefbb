package unnamed

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

// Excerpt: this part of the class handles the business-details requests, namely the
// accounting-type read and update and the periods-of-account fetch. It uses these
// members declared elsewhere:
//   fun getBaseUrl(): String
//   private suspend fun sendWithClient(url: String, body: String, s3: String, s4: String?, client: HttpClient? = ...): Result<String>
//   suspend fun sendWithClientAlt(url: String, s2: String, s3: String?, client: HttpClient? = ...): Result<HttpResponse>
//   val json: Json
//   fun <T> Result<T?>.handleResult(): Result<T>   (top-level)
class HMRCService {

    companion object

    /**
     * Gets the accounting type for a specific business & tax year.
     *
     * Endpoint (Self-Employment accounting-type):
     * GET /individuals/business/details/:nino/:businessId/:taxYear/accounting-type
     */
    suspend fun getAccountingType(nino: String, businessId: String, taxYear: String, accessToken: String = "2.0", sessionId: String? = null): Result<String> {
        // Only nino goes through stripNonAlphanumeric; businessId and taxYear go into the path as
        // given.
        val formattedStart = HmrcValidation.instance.stripNonAlphanumeric(nino)
        // The path is appended with no leading slash, so getBaseUrl() must end with "/".
        val url = "${getBaseUrl()}individuals/business/details/$formattedStart/$businessId/$taxYear/accounting-type"
        return sendWithClientAlt(url, accessToken, sessionId).mapCatching { response ->
            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                // mapCatching turns this throw into a failed Result whose message carries the URL,
                // the status and the response body.
                throw Exception("$url:\n${response.status}\n$body")
            }
            val text = response.bodyAsText()
            // If the body is not a JSON object, decoding throws, and mapCatching reports that as a
            // failure.
            val parsed = json.decodeFromString<JsonObject>(text)
            // A missing field fails the result
            parsed["accountingType"]!!.jsonPrimitive.content
        }.handleResult()
    }

    /**
     * Updates (overwrites) the accounting type for a specific business and tax year.
     *
     * Endpoint:
     * PUT /individuals/business/details/:nino/:businessId/:taxYear/accounting-type
     *
     * @param businessId   Business (income source) identifier
     * @param taxYear      Tax year segment of the path
     * @param accountingType Value sent as the "accountingType" field
     */
    suspend fun setAccountingType(nino: String, businessId: String, taxYear: String, accountingType: String, accessToken: String = "2.0", sessionId: String? = null): Result<String> {
        val formattedStart = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = getBaseUrl() + "individuals/business/details/$formattedStart/$businessId/$taxYear/accounting-type"

        // The body is a single-field JSON object, and encoding it escapes any quotes in
        // accountingType.
        val requestBody: String = json.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), kotlinx.serialization.json.buildJsonObject { put("accountingType", accountingType) })
        return sendWithClient(url, requestBody, accessToken, sessionId)
    }

    /**
     * Gets the "Periods of Account" for the specific business and tax year.
     * Endpoint: GET /individuals/business/details/:nino/:businessId/:taxYear/periods-of-account
     *
     * A 404 response yields a null value instead of a failure.
     */
    suspend fun getPeriodsOfAccount(nino: String, incomeSourceId: String, taxYear: String, accessToken: String = "2.0", sessionId: String? = null): Result<PeriodsOfAccount> {
        val formattedStart = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/details/$formattedStart/$incomeSourceId/$taxYear/periods-of-account"
        return sendWithClientAlt(url, accessToken, sessionId).mapCatching { response ->
            if (response.status == HttpStatusCode.NotFound) {
                Log.i { "getPeriodsOfAccount: not found for $nino, $taxYear and $incomeSourceId" }
                // This returns from the lambda only, not from getPeriodsOfAccount, so the null
                // still passes through handleResult.
                return@mapCatching null
            }
            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$body")
            }
            val txt = response.bodyAsText()
            // A body that doesn't match PeriodsOfAccount throws here and becomes a failed Result.
            json.decodeFromString<PeriodsOfAccount>(txt)
        }.handleResult()
    }
}
