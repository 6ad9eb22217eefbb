package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Client for the self-assessment and business income endpoints.
 */
class GD(
    dataStore: DeviceInfo,
    tokenProvider: AppConfig,
    logger: (tag: String, message: String, level: String) -> Unit = { _, _, _ -> },
    httpClient: HttpClient? = null,
    requestTimestamps: CopyOnWriteArrayList<Long>,

    errorMapper: ErrorMapper,
    sandbox: Boolean = false,
) {
    suspend fun getForeignPropertyAdjustableSummary(
        nino: String,
        propertyId: String,
        taxYear: String,
        apiVersion: String = FPA,
        correlationId: String? = null,
    ): Result<AdjustableSummary> {
        // Only nino goes through stripNonAlphanumeric. propertyId and taxYear are appended exactly
        // as given.
        val url = buildString {
            append(baseUrl)
            append("individuals/self-assessment/adjustable-summary/")
            append(HmrcValidation.instance.stripNonAlphanumeric(nino))
            append("/foreign-property/")
            append(propertyId)
            append("/")
            append(taxYear)
        }
        val apiResult = fetchResult(url, "FPBSAdjustableSummary", apiVersion = apiVersion, correlationId = correlationId)
        // NotFound and NotAuthorized become plain exceptions with fixed messages, so callers can
        // tell them apart only by message text. Failure passes the error from apiResult through.
        return when (apiResult){
            is ApiResult.Success -> Result.success(AdjustableSummary(data = apiResult.getDataStruct()))
                is ApiResult.NotFound -> Result.failure(Exception("Not Found"))
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(apiResult.getError())
        }
    }

    suspend fun getSelfEmploymentAnnual(
        nino: String,
        processData: BusinessProcessData,
        adjustmentsState: AdjustmentsState,
        apiVersion: String = SEA,
        correlationId: String? = null,
    ): Result<String> {
        // Tax year and business ID come from processData, not from parameters, so the URL follows
        // whatever business summary it holds.
        val taxYear = processData.getTaxYear()
        val businessId = processData.getBusinessSummary().businessId
        val url =
            "${baseUrl}individuals/business/self-employment/${
                HmrcValidation.instance.stripNonAlphanumeric(
                    nino
                )
            }/${businessId}/annual/${taxYear}"
        return uploadStruct(url, adjustmentsState.getDataStruct(), apiVersion, correlationId)
    }

    suspend fun getBusinessSelfEmploymentAnnual(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = SEA,
        correlationId: String? = null,
    ): Result<String> {
        // businessId and taxYear are appended unchanged, so any stray characters end up in the
        // path.
        val url = buildString {
            append(baseUrl)
            append("individuals/business/self-employment/")
            append(HmrcValidation.instance.stripNonAlphanumeric(nino))
            append("/")
            append(businessId)
            append("/annual/")
            append(taxYear)
        }
        return deleteAndGetCorrelationId(url, apiVersion, correlationId)
    }

    suspend fun getBusinessPropertyAnnual(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = BPA,
        correlationId: String? = null,
    ): Result<String> {
        val url = buildString {
            append(baseUrl)
            append("individuals/business/property/")
            append(HmrcValidation.instance.stripNonAlphanumeric(nino))
            append("/")
            append(businessId)
            append("/annual/")
            append(taxYear)
        }
        return deleteAndGetCorrelationId(url, apiVersion, correlationId)
    }

    // Default apiVersion for each endpoint family. Every method takes an apiVersion argument that
    // overrides its default.
    companion object {
        const val SEA = "5.0"
        const val BPA = "6.0"
        const val FPA = "7.0"
    }
}
