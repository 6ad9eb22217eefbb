package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * Each request URL is getBaseUrl() plus a path. Only the individual's identifier passes through
 * stripNonAlphanumeric; business IDs, tax years, dates and other segments are appended exactly as
 * given.
 */
class BusinessDetailsClient(
    private val environment: ApiEnvironment,
    val authState: AuthState,
    val onRequest: (String, String, String) -> Unit,
    private val requestTimes: CopyOnWriteArrayList<Long>,
    private val requestContext: RequestContext,
    private val json: Json,
    private val clientFlow: MutableStateFlow<HttpClient>,
    private var currentToken: String
) {

    /**
     * Requests the validation feedback for the fraud prevention headers of the given API.
     */
    suspend fun sendFraudPreventionFeedback(a1: String, b1: String = "1.0"): Result<HttpResponse> {
        // If getAppClient fails, that failure is returned as is and no URL is built. On success,
        // the client is handed to deleteAndGetCorrelationId explicitly; the other methods do not
        // pass one.
        val client = getAppClient().getOrElse { return Result.failure(it) }
        val s1 = getBaseUrl() + "test/fraud-prevention-headers/" + a1 +
                "/validation-feedback"

        return deleteAndGetCorrelationId(s1, b1, client = client)
    }


    /**
     * Retrieves the Income Tax Self Assessment (ITSA) status.
     *
     * @param a1 The identifier of the individual.
     * @param b1 The second path segment of the request.
     * @param g1 Sent as the "futureYears" query param.
     * @param h1 Sent as the "history" query param.
     * @param c1 Accept header version (defaults to "2.0").
     * @param d1 Optional extra value passed to the request.
     */
    suspend fun getItsaStatus(a1: String, b1: String, g1: Boolean = true, h1: Boolean = true, c1: String = "2.0", d1: String? = null): Result<HttpResponse> {
        // A failed readiness check ends the call with that failure. On success its value is not
        // used.
        ensureReady().getOrElse { return Result.failure(it) }

        // With the defaults, the query string is "futureYears=true&history=true". b1 becomes its
        // own path segment without stripping.
        val s1 = getBaseUrl() + "individuals/person/itsa-status/" + HmrcValidation.instance.stripNonAlphanumeric(a1) +
                "/" + b1 + "?" + Parameters.build {
                    append("futureYears", g1.toString())
                    append("history", h1.toString())
                }.formUrlEncode()

        return deleteAndGetCorrelationId(s1, c1, d1)
    }

    /**
     * Uploads self-employment cumulative data for a specific period.
     *
     * @param s1 The identifier of the individual.
     * @param s2 The business ID.
     * @param fg The cumulative period information.
     * @param s3 The version of the API to use.
     * @param s4 Optional extra value passed to the request.
     */
    suspend fun getSelfEmploymentCumulative(
        s1: String,
        s2: String,
        fg: SelfEmploymentPeriod,
        s3: String = "5.0",
        s4: String? = null
    ): Result<String> {
        // The formatted end date is the last path segment, so each period has its own URL.
        val s5 = fg.getFormattedEndDate()
        val s6 = getBaseUrl() + "individuals/business/self-employment/" +
                HmrcValidation.instance.stripNonAlphanumeric(s1) + "/" + s2 + "/cumulative/" + s5

        // The versioned upload sends fg.getData() as the body. The Result holds a String rather
        // than the HttpResponse.
        return uploadStruct(s6, fg.getData(), s3, s4)
    }

    /**
     * Uploads UK property cumulative data for a specific period.
     *
     * @param s1 The identifier of the individual.
     * @param s2 The business ID.
     * @param fo The cumulative period details.
     * @param s3 The API version.
     * @param s4 Optional extra value passed to the request.
     */
    suspend fun getUkPropertyCumulative(
        s1: String,
        s2: String,
        fo: PropertyPeriod,
        s3: String = "6.0",
        s4: String? = null
    ): Result<String> {

        // Here the formatted "to" date, not a start date, is the last path segment.
        val s5 = fo.getFormattedToDate()

        // Build the request URL.
        val s6 = getBaseUrl() + "individuals/business/property/uk/" +
                HmrcValidation.instance.stripNonAlphanumeric(s1) + "/" + s2 + "/cumulative/" + s5

        return uploadStruct(s6, fo.getData(), s3, s4)
    }

    /**
     * Gets UK property allow and adjust data for a tax year.
     *
     * @param s1 The identifier of the individual.
     * @param s2 The business ID.
     * @param s3 The tax year of the request.
     * @param s4 The API version.
     * @param s5 Optional extra value passed to the request.
     */
    suspend fun getUkPropertyAllowAndAdjust(
        s1: String,
        s2: String,
        s3: String,
        s4: String = "6.0",
        s5: String? = null
    ): ApiResult {
        // The quoted name is passed through to fetchResult with the version and the optional
        // value. s3 goes into the path unchanged.
        return fetchResult(
            getBaseUrl() + "individuals/business/property/uk/" +
                    HmrcValidation.instance.stripNonAlphanumeric(s1) + "/" + s2 + "/annual/" + s3,
            "UkPropertyAllowAndAdjust",
            s4,
            s5
        )
    }

    /**
     * Gets foreign property allow and adjust data for a tax year.
     *
     * @param s1 The identifier of the individual.
     * @param s2 The business ID.
     * @param s3 The tax year of the request.
     * @param s4 The API version.
     * @param s5 Optional extra value passed to the request.
     */
    suspend fun getForeignPropertyAllowAndAdjust(
        s1: String,
        s2: String,
        s3: String,
        s4: String = "6.0",
        s5: String? = null
    ): ApiResult {
        return fetchResult(
            getBaseUrl() + "individuals/business/property/foreign/" +
                    HmrcValidation.instance.stripNonAlphanumeric(s1) + "/" + s2 + "/annual/" + s3,
            "FPropertyAllowAndAdjust",
            s4,
            s5
        )
    }

    /**
     * Uploads the UK property annual submission (adjustments and allowances).
     *
     * @param s1 The identifier of the individual.
     * @param ei The business object containing business details and tax year.
     * @param fk The annual submission data struct.
     * @param s2 The API version.
     * @param s3 Optional extra value passed to the request.
     */
    suspend fun getUkPropertyAnnual(
        s1: String,
        ei: BusinessProcessData,
        fk: UkPropertyAllowAndAdjust,
        s2: String = "6.0",
        s3: String? = null
    ): Result<String> {
        // The tax year and business ID come from ei, not from fk, so they must agree with the data
        // being uploaded.
        val taxYear = ei.getTaxYear()
        val businessId = ei.getBusinessSummary().getBusinessId()

        val s5 = getBaseUrl() + "individuals/business/property/uk/" +
                HmrcValidation.instance.stripNonAlphanumeric(s1) + "/" + businessId + "/annual/" + taxYear

        // This upload sends fk.getDataStruct(), unlike the cumulative uploads, which use
        // getData().
        return uploadStruct(s5, fk.getDataStruct(), s2, s3)
    }

    companion object
}
