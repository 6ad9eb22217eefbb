package unnamed

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

// Suspend calls that fetch and submit tax adjustments, adjustable summaries and their results.
@StabilityInferred(parameters = 0)
class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private val json: Json,
    private val clientState: MutableStateFlow<HttpClient?>
) {

    companion object

    // ──────────────────────────────────────────────
    // Tax Liability
    // ──────────────────────────────────────────────

    suspend fun fetchTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        version: String = "1.0",
        fraudPreventionHeaders: String? = null
    ): Result<String> {
// Only the NINO is passed through stripNonAlphanumeric before going into the path. taxYear and the
// ids are inserted exactly as the caller gives them.
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            // baseUrl is joined to the path with no separator, so it must end with "/".
            val url = "${baseUrl}individuals/tax-liability/adjustments/$sanityNino/$taxYear"
        // This goes through submitPost, not fetchResult, so the caller gets the body as a String
        // rather than a decoded summary type.
        return submitPost(url, version, fraudPreventionHeaders)
    }

    // ──────────────────────────────────────────────
    // Self Employment Business Adjustments
    // ──────────────────────────────────────────────

    suspend fun submitSelfEmploymentAdjustment(
        nino: String,
        taxYear: String,
        selfEmploymentId: String,
        payload: Adjustments2,
        version: String = "7.0",
        fraudPreventionHeaders: String? = null
    ): Result<PostResult> {
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            // This is the summary path from fetchSelfEmploymentAdjustableSummary with an "adjust"
            // segment before the id. Keep the two paths in step when either changes.
            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/self-employment/$taxYear/adjust/$selfEmploymentId"
        return uploadStructForResult(url, payload.data, version, fraudPreventionHeaders)
    }

    /**
     * The version defaults to "7.0", while the tax liability call defaults to "1.0".
     */
    suspend fun fetchSelfEmploymentAdjustableSummary(
        nino: String,
        taxYear: String,
        selfEmploymentId: String,
        version: String = "7.0",
        fraudPreventionHeaders: String? = null
    ): Result<AdjustableSummary2> {
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/self-employment/$taxYear/$selfEmploymentId"
        // NotFound and NotAuthorized become plain Exceptions that differ only by message. Callers
        // that branch on them must match the text "Not Found" or "Not Authorized" exactly.
        return when (val result = fetchResult(url, "SEBSAdjustableSummary", version, fraudPreventionHeaders)) {
            is ApiResult.Success -> Result.success(AdjustableSummary2(result.dataStruct))
            is ApiResult.NotFound -> Result.failure(Exception("Not Found"))
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    // ──────────────────────────────────────────────
    // UK Property
    // ──────────────────────────────────────────────

    suspend fun submitUkPropertyAdjustment(
        nino: String,
        taxYear: String,
        incomeSourceId: String,
        payload: Adjustments3,
        version: String = "7.0",
        fraudPreventionHeaders: String? = null
    ): Result<PostResult> {
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/uk-property/$taxYear/adjust/$incomeSourceId"
        return uploadStructForResult(url, payload.data, version, fraudPreventionHeaders)
    }

    suspend fun fetchUkPropertyAdjustableSummary(
        nino: String,
        taxYear: String,
        incomeSourceId: String,
        version: String = "7.0",
        fraudPreventionHeaders: String? = null
    ): Result<FinancialSummary> {
    val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/uk-property/$taxYear/$incomeSourceId"
        // The fetchResult tag here differs from the self-employment one. The result mapping must
        // stay identical so callers see the same failure messages.
        return when (val result = fetchResult(url, "UKPBSAdjustableSummary", version, fraudPreventionHeaders)) {
            is ApiResult.Success -> Result.success(FinancialSummary(result.dataStruct))
            is ApiResult.NotFound -> Result.failure(Exception("Not Found"))
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    // ──────────────────────────────────────────────
    // Foreign Property
    // ──────────────────────────────────────────────

    suspend fun submitForeignPropertyAdjustment(nino: String,
                                                taxYear: String,
                                                incomeSourceId: String,
                                                payload: Adjustments,
                                                version: String = "7.0",
                                                fraudPreventionHeaders: String? = null
                                   ) : Result<PostResult> {
        val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)

            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/foreign-property/$taxYear/adjust/$incomeSourceId"
        // This reads payload.struct, while the self-employment and UK property submits read
        // payload.data.
        return uploadStructForResult(url, payload.struct, version, fraudPreventionHeaders)
    }

}
