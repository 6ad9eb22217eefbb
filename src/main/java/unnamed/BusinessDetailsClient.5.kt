package unnamed

import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.TriggerBusinessSourceAdjustableSummaryPayload

/**
 * Client for the HMRC API: builds the endpoint URLs for business, self-assessment,
 * losses/claims and tax-liability records and sends or fetches them.
 */
class BusinessDetailsClient(
    private val config: ClientConfig,
    val status: ClientStatus,
    val messageCallback: Function3<String, String, String, Unit>,
    private val requestTimes: CopyOnWriteArrayList<Long>,
    private val requestLog: RequestLog,
    private val json: Json,
    private val clientFlow: MutableStateFlow<HttpClient>,
    private var apiBase: String,
) {

    companion object

    /**
     * Sends a foreign property cumulative record.
     */
    suspend fun fetchForeignPropertyCumulative(
        gNino: String,
        periodStart: String,
        elements: ElementsFP,
        apiVersion: String = "6.0",
        reportingPrefs: String? = null,
    ): Result<String> {
        val from = elements.formattedToDate
        // Only the NINO goes through encodeSegment, so periodStart and the to-date must already be
        // safe as path segments. The last segment is the formatted to-date of the elements.
        val url = "${getBaseUrl()}individuals/business/property/foreign/${encodeSegment(gNino)}/$periodStart/cumulative/$from"

        return uploadStruct(url, elements.struct, apiVersion, reportingPrefs)
    }

    suspend fun fetchSelfAssessmentAdjustableSummary(
        user: String,
        processData: BusinessProcessData,
        apiVersion: String = "7.0",
        reportingPrefs: String? = null,
    ): Result<PostResult> {
        // getBaseUrl() is called on every request, so each request is built from the base as it is
        // at call time. Each method sets its own default API version.
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/${encodeSegment(user)}/trigger"

        // Start and end dates of the tax year become the accounting period.
        val (p1, p2) = DateFormatter.createLocalDateTax(processData.taxYear)
        // Only the tax year, business type and business ID from processData go into the payload.
        val accountingPeriod = TriggerBusinessSourceAdjustableSummaryPayload.AccountingPeriod(

            startDate = p1.toString(),
            endDate = p2.toString(),
        )

        val payload = TriggerBusinessSourceAdjustableSummaryPayload(
            accountingPeriod = accountingPeriod,
            typeOfBusiness = processData.businessSummary.typeOfBusiness,
            businessId = processData.businessSummary.businessId,
        )

        // This JSON string is the request body posted to the trigger URL, not only a log value.
        val diagnostic = json.encodeToString(TriggerBusinessSourceAdjustableSummaryPayload.serializer(), payload)

        return postWithBody(url, diagnostic, apiVersion, reportingPrefs)
    }

    suspend fun fetchSelfAssessmentSummary(
        user: String,
        summaryId: String,
        apiVersion: String = "7.0",
        reportingPrefs: String? = null,
    ): ApiResult {
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/${encodeSegment(user)}/$summaryId"

        return fetchResult(url, "BSAdjustableSummaries", apiVersion, reportingPrefs)
    }



    suspend fun fetchPensionRecord(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "5.0",
        reportingPrefs: String? = null,
    ): ApiResult {
        // Reads the self-employment annual record for one business and tax year. The label passed
        // to fetchResult is "SEAnnualAllowAndAdjust".
        val url = "${getBaseUrl()}individuals/business/self-employment/${encodeSegment(nino)}/$businessId/annual/$taxYear"
        return fetchResult(url, "SEAnnualAllowAndAdjust", apiVersion, reportingPrefs)
    }

    suspend fun fetchLossesAndClaims(
        gNino: String,
        taxYear: String,
        typeOfLoss: String,
        apiVersion: String = "7.0",
        reportingPrefs: String? = null,
    ): ApiResult {
        val url = "${getBaseUrl()}individuals/losses/${encodeSegment(gNino)}/businesses/$taxYear/loss-claims/$typeOfLoss"
        return fetchResult(url,"LossesAndClaims", apiVersion, reportingPrefs)
    }

    /**
     * Sends a Losses and Claims record to HMRC for a specific `numBus` ID.
     */
    suspend fun fetchLossClaimsForBusiness(
        gNino: String,
        taxYear: String,
        numBus: String,
        lossesAndClaims: LossesAndClaims,
        apiVersion: String = "7.0",
        reportingPrefs: String? = null,
    ): Result<String> {
        // Same path shape as fetchLossesAndClaims, but with numBus in the last segment where that
        // call puts typeOfLoss.
        val url = "${getBaseUrl()}individuals/losses/${encodeSegment(gNino)}/businesses/$taxYear/loss-claims/$numBus"
        return uploadStruct(url, lossesAndClaims.dataStruct, apiVersion, reportingPrefs)
    }

    suspend fun fetchLossClaimsRaw(
        gNino: String,
        taxYear: String,
        numBus: String,
        effectiveVersion: String = "7.0",
        reportingPrefs: String? = null,
    ): Result<String> {
        // Same URL as fetchLossClaimsForBusiness. No body is passed here; only the URL, version
        // and reporting preferences are forwarded.
        val url = "${getBaseUrl()}individuals/losses/${encodeSegment(gNino)}/businesses/$taxYear/loss-claims/$numBus"
        return sendWithBody(url, effectiveVersion, reportingPrefs)
    }

    suspend fun fetchTaxLiabilityAdjustments(
        gNino: String,
        taxYear: String,
        apiVersion: String = "1.0",
        reportingPrefs: String? = null,
    ): ApiResult {
        val url = "${getBaseUrl()}individuals/tax-liability/adjustments/${encodeSegment(gNino)}/$taxYear"
        return fetchResult(url, "TaxLiabilityAdjustments", apiVersion, reportingPrefs)
    }

    /**
     * Submits Tax Liability Adjustments to HMRC.
     */
    suspend fun submitTaxLiabilityAdjustments(
        gNino: String,
        taxYear: String,
        adjustments: TaxLiabilityConsolidation.TaxLiabilityAdjustments,
        apiVersion: String = "1.0",
        reportingPrefs: String? = null,
    ): Result<String> {
        // Same URL as fetchTaxLiabilityAdjustments, so reading and submitting always address the
        // same tax-year record.
        val url = "${getBaseUrl()}individuals/tax-liability/adjustments/${encodeSegment(gNino)}/$taxYear"
        return uploadStruct(url, adjustments.dataStruct, apiVersion, reportingPrefs)
    }
}
