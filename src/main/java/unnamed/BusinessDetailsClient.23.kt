package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Wraps the individuals charges endpoints. Each charge type shares one URL for its get, post and
 * fetch calls.
 */
class BusinessDetailsClient(
    private val settingsStore: SettingsStore,
    val tokenProvider: AuthSession,
    private val logger: (tag: String, callType: String, message: String) -> Unit = { _, _, _ -> }
) {
    private val requestTimestamps = CopyOnWriteArrayList<Long>()

    suspend fun getHighIncomeChildBenefit(taxableEntityId: String, taxYear: String, governmentGatewayAuthorization: String?): Result<HighIncomeChildBenefit?> {
        // Only taxableEntityId is percent-encoded. taxYear is inserted as given, so callers must
        // pass a value that is already safe in a URL path.
        val url = "${getBaseUrl()}individuals/charges/" +
            "high-income-child-benefit/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // An empty response becomes success(null), not a failure, so callers must check for null.
        // An unauthorized reply becomes a plain failure with only a message.
        return when (val result = fetchResult(url, "HighIncomeChildBenefit", "3.0", governmentGatewayAuthorization)) {
            is ApiResult.Success -> Result.success(HighIncomeChildBenefit(result.data))
            // No charges recorded for this year
            is ApiResult.NoContent -> Result.success(null)
            is ApiResult.Unauthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Error -> Result.failure(result.error)
        }
    }

    // Posts body.dataStruct to the same URL that the get call reads. The version can be overridden
    // here, while the get call always sends "3.0".
    suspend fun postHighIncomeChildBenefit(
        taxableEntityId: String,
        taxYear: String,
        body: HighIncomeChildBenefit,
        version: String = "3.0",
        governmentGatewayAuthorization: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "high-income-child-benefit/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        return uploadStruct(url, body.dataStruct, version, governmentGatewayAuthorization)
    }

    // Calls submitPost with no body and returns the raw response text as a String rather than a
    // parsed HighIncomeChildBenefit.
    suspend fun fetchHighIncomeChildBenefit(
        taxableEntityId: String,
        taxYear: String,
        version: String = "3.0",
        governmentGatewayAuthorization: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "high-income-child-benefit/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        return submitPost(url, version, governmentGatewayAuthorization)
    }

    // -------------------------------------------------------------------------
    // Winter Fuel Payment
    // -------------------------------------------------------------------------

    suspend fun getWinterFuelPayment(taxableEntityId: String, taxYear: String, governmentGatewayAuthorization: String?): Result<FormResult?> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "winter-fuel-payment/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // Same null and failure mapping as the high-income child benefit get call.
        return when (val result = fetchResult(url, "WinterFuelPaymentCharges", "3.0", governmentGatewayAuthorization)) {
            is ApiResult.Success -> Result.success(FormResult(result.data))
            // No charges recorded for this year
            is ApiResult.NoContent -> Result.success(null)
            is ApiResult.Unauthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Error -> Result.failure(result.error)
        }
    }

    suspend fun postWinterFuelPayment(
        taxableEntityId: String,
        taxYear: String,
        body: FormResult,
        version: String = "3.0",
        governmentGatewayAuthorization: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "winter-fuel-payment/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        return uploadStruct(url, body.dataStruct, version, governmentGatewayAuthorization)
    }

    suspend fun fetchWinterFuelPayment(
        taxableEntityId: String,
        taxYear: String,
        version: String = "3.0",
        governmentGatewayAuthorization: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "winter-fuel-payment/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        return submitPost(url, version, governmentGatewayAuthorization)
    }

    companion object
}
