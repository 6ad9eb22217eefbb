package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

/**
 * Client for the individuals/business endpoints.
 */
class BusinessDetailsClient {

    private val settingsStore: SettingsStore = SettingsStoreProvider.instance
    private val tokenProvider: TokenProvider = TokenProviderProvider.instance
    private val logger: (level: String, tag: String, message: String) -> Unit = 
        { level, tag, message -> Logger.instance.log(level, tag, message) }

    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val errorMapper = ErrorMapper()
    /**
     * encodeDefaults writes properties that still hold their default values, so the request body
     * always contains every field.
     */
    private val json: Json = Json { encodeDefaults = true }

    private val clientState = MutableStateFlow(HttpClientFactory.create(logger))

    private var baseUrl: String = ""
    private var accessToken: String? = null
    private var refreshToken: String = ""
    private var apiKey: String = ""

    companion object

    /**
     * Sends the periods of account for a business.
     *
     * individuals/business/details/{nino}/{businessId}/{taxYear}/periods-of-account
     */
    suspend fun savePeriodsOfAccount(
        nino: String,
        businessId: String,
        taxYear: String,
        periodsOfAccount: PeriodsOfAccount,
        apiVersion: String = "2.0",
        correlationId: String? = null
    ): Result<String> {
        // Only the nino is stripped of non-alphanumeric characters; businessId and taxYear go into
        // the path exactly as given.
        val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)

        // Paths are appended straight after getBaseUrl(), so the base URL must end with a slash.
        val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/periods-of-account"
        val bodyJson = json.encodeToString(PeriodsOfAccount.serializer(), periodsOfAccount)
        
        return sendWithClientAlt(url, bodyJson, apiVersion, correlationId)
    }

    /**
     * Gets the late accounting date rule election.
     *
     * individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule-election
     */
    suspend fun fetchLateAccountingDateRule(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        correlationId: String? = null
    ): Result<LateAccountingDateRule> {
        val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/late-accounting-date-rule-election"

        // mapCatching turns both a decode error and the exception thrown for a non-success status
        // into a failed Result before handleResult sees it.
        val result = sendLateAccountingRequest(url, apiVersion, correlationId).mapCatching { response ->
            if (response.status.isSuccess()) {
                val bodyText = response.bodyAsText()
                json.decodeFromString(LateAccountingDateRule.serializer(), bodyText)
            } else {
                val status = response.status
                val bodyText = response.bodyAsText()
                // The message carries the URL, status and raw body so the failure can be traced
                // without re-sending.
                throw Exception("$url:\n$status\n$bodyText")
            }
        }

        return handleResult(result)
    }

    /**
     * Performs an action on the late accounting date rule election.
     *
     * individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule-election/disapply
     * individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule-election/withdraw
     *
     * action must be "disapply" or "withdraw".
     */
    suspend fun actionLateAccountingDateRule(
        nino: String,
        businessId: String,
        taxYear: String,
        action: String,
        apiVersion: String = "2.0",
        correlationId: String? = null
    ): Result<String> {
        // Unknown actions throw IllegalArgumentException instead of returning a failed Result, so
        // callers must catch it themselves. Matching is exact and case-sensitive.
        when (action) {
            "disapply" -> {
                val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
                val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/late-accounting-date-rule-election/disapply"
                // Disapply is sent with an empty body, and any success value is replaced with an
                // empty string.
                return sendWithClientForResponse(url, "", apiVersion, correlationId).map { "" }
            }
            "withdraw" -> {
                val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
                val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/late-accounting-date-rule-election/withdraw"
                // Withdraw is a delete, and its Result is returned unchanged, unlike disapply.
                return deleteAndGetCorrelationId(url, apiVersion, correlationId)
            }
            else -> throw IllegalArgumentException("action must be disapply or withdraw")
        }
    }

    /**
     * Gets foreign property details for a business.
     *
     * individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}
     */
    suspend fun fetchForeignPropertyDetails(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        correlationId: String? = null
    ): ApiResult {
        val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/property/foreign/$stripped/$businessId/details/$taxYear"
        // This endpoint defaults to API version 6.0, while the other methods default to 2.0.
        return fetchResult(url, "ForeignPropertyDetails", apiVersion, correlationId)
    }

}
