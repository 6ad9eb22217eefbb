package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log

class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private var baseUrl: String = "https://test-api.service.hmrc.gov.uk/",
    private val errorMapper: ErrorMapper,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {

    companion object

    /**
     * Sends the annual foreign property data for the business and tax year held in [processData].
     */
    suspend fun getAnnualForeignProperty(
        nino: String,
        processData: BusinessProcessData,
        submission: ForeignPropertySubmission,
        version: String = "6.0",
        correlationId: String? = null)
        : Result<String> {
        // The business id and tax year come from processData rather than from separate arguments,
        // unlike the period lookups below.
        val bid = processData.businessSummary.businessId
        val ty = processData.taxYear

        // Only the NINO is stripped to letters and digits; the business id and tax year go into
        // the path unchanged, so they must already be path-safe.
        val url = "${getBaseUrl()}individuals/business/property/foreign/" +
                "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$bid/annual/$ty"
        return uploadStruct(url, submission.data, version, correlationId)
    }




    /**
     * Retrieves the cumulative self-employment period submission for the business and tax year.
     *
     * - Returns null when no submission has been made.
     * - Fails when not authorized or when the request fails.
     */
    suspend fun getSelfEmploymentPeriod(
        nino: String, bid: String, taxYear: String,
        version: String = "5.0",
        correlationId: String? = null
    ): Result<SelfEmploymentPeriod?>
    {
        // Exceptions from building the URL, the fetch or the branches below are caught here and
        // become a failed Result before handleResult runs.
        return runCatching {
            val url = "${getBaseUrl()}individuals/business/self-employment/" +
                    "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$bid/cumulative/$taxYear"
            // This when is the block's value, so it must cover every ApiResult case; a new case
            // will not compile until it is handled here.
            when (val response = fetchResult(url, "SelfEmploymentPeriod", version, correlationId)) {
                is ApiResult.Success -> {
                    Log.i("Received SE Period Submission for $bid and $taxYear")
                    SelfEmploymentPeriod(response.dataStruct)
                }
                is ApiResult.NotAuthorized -> throw Exception("Not authorized to access ITSA service for $nino")
                is ApiResult.NotFound -> {
                    Log.i("No SE Period Submissions have been made for $bid in $taxYear")
                    null
                }
                is ApiResult.Failure -> throw Exception("Failed to getSEPeriodSubmission for $nino and $taxYear: ${response.error.message}")
            }
        }.handleResult()
    }



    /**
     * Retrieves the cumulative UK property period submission for the business and tax year.
     *
     * - Returns null when no submission has been made.
     * - Fails when not authorized or when the request fails.
     */
    suspend fun getUkPropertyPeriod(
        nino: String, bid: String, ty: String,
        version: String = "6.0",
        correlationId: String? = null
    ): Result<PropertyPeriod?> {
        // This follows the self-employment lookup: NotFound gives a null success, while
        // NotAuthorized and Failure give a failed Result.
        return runCatching {
            val url = "${getBaseUrl()}individuals/business/property/uk/" +
                    "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$bid/cumulative/$ty"
            val response = fetchResult(url, "UkPropertyPeriod", version, correlationId)
            when (response) {
                is ApiResult.Success -> {
                    Log.i("Received UKP Period Submission for $bid and $ty")
                    PropertyPeriod(response.dataStruct)
                }
                is ApiResult.NotAuthorized -> throw Exception("Not authorized to access ITSA service for $nino")
                is ApiResult.NotFound -> {
                    Log.i("No UKP Period Submissions have been made for $bid in $ty")
                    null
                }
                is ApiResult.Failure -> throw Exception ("Failed to getUKPPeriodSubmission for $nino and $ty: ${response.error.message}")
            }
        }.handleResult()
    }


    /**
     * Retrieves the cumulative foreign property period submission for the business and tax year.
     *
     * - Returns null when no submission has been made.
     * - Fails when not authorized or when the request fails.
     */
    suspend fun getForeignPropertyPeriod(
        nino: String,
        bid: String,
        ty: String,
        version: String = "6.0",
        correlationId: String? = null
    ): Result<ForeignPropertyPeriod?> {
        // This uses the same mapping as the UK property lookup, with only the path segment and log
        // labels changed.
        return runCatching {
            val url = "${getBaseUrl()}individuals/business/property/foreign/" +
                    "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$bid/cumulative/$ty"
            val response = fetchResult(url, "ForeignPropertyPeriod", version, correlationId)
            when (response) {
                is ApiResult.Success -> {
                    Log.i("Received FP Period Submission for $bid and $ty")
                    ForeignPropertyPeriod(response.dataStruct)
                }
                is ApiResult.NotAuthorized -> throw Exception("Not authorized to access ITSA service for $nino")
                is ApiResult.NotFound -> {
                    Log.i("No FP Period Submissions have been made for $bid in $ty")
                    null
                }
                is ApiResult.Failure -> throw Exception("Failed to getFPPeriodSubmission for $nino and $ty: ${response.error.message}")
            }
        }.handleResult()
    }
}
