package unnamed

import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class BusinessDetailsClient {

    // region Infrastructure

    private val settingsStore: DeviceInfo
    private val tokenProvider: AppConfig
    private val logger: (String, String, String) -> Unit
    /**
     * Iterating this list walks a snapshot, so coroutines can add timestamps while another one
     * reads without a ConcurrentModificationException.
     */
    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val errorMapper = ErrorMapper()
    private val json: Json
    /**
     * Readers always get the latest HttpClient assigned to this flow.
     */
    private val httpClientFlow: MutableStateFlow<HttpClient>
    private var serverUrl: String
    private var accessToken: String?
    private var refreshToken: String?

    companion object

    // endregion

    // region Pensions

    suspend fun getPensionReliefs(
        businessId: String,
        taxYear: String,
        idempotencyKey: String?
    ): Result<ReliefsSection?> {
        // Only businessId goes through the segment encoder. taxYear is appended as given, so it
        // must already be path-safe.
        val path = (baseUrl + "individuals/reliefs/pensions/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(businessId) + "/" + taxYear)
        val struct = "PensionReliefs"
        // Reads always use version 3.0. The post methods let the caller choose the version.
        val apiVersion = "3.0"

        val ggg = fetchResult(path,struct,apiVersion,idempotencyKey)
        return when (ggg) {
            is ApiResult.Success ->{
                Result.success(ReliefsSection(ggg.dataStruct))
            }

            is ApiResult.NotFound ->{
                // A missing record is a success with null, not an error, so callers can tell
                // "nothing filed yet" apart from a failed call.
                Result.success(null)
            }

            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure ->{
               // The original error is passed through unchanged, so callers can inspect its type.
               Result.failure(ggg.error)
            }
        }

    }

    suspend fun postPensionRelief(
        businessId: String,
        taxYear: String,
        reliefs: ReliefsSection,
        apiVersion: String = "3.0",
        idempotencyKey: String? = null
    ): Result<String> {
        // This is the same path that getPensionReliefs reads, so a value sent here is what a later
        // get returns.
        val path = (baseUrl + "individuals/reliefs/pensions/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(businessId) + "/" + taxYear)
        return uploadStruct(path, reliefs.struct, apiVersion, idempotencyKey)
    }

    // endregion

    // region Charitable Giving

    /**
     * Submits to the pension reliefs endpoint for the given tax year, without a body.
     */
    suspend fun sendCharitableGiving(
        businessId: String,
        taxYear: String,
        apiVersion: String = "3.0",
        idempotencyKey: String? = null
    ): Result<String> {
        val url = "${baseUrl}individuals/reliefs/pensions/${HmrcValidation.UrlSegmentEncoder.encodeSegment(businessId)}/${taxYear}"
        // No body is sent. Only the path, version and optional idempotency key go with the
        // request.
        return submitPost(url, apiVersion, idempotencyKey)
    }

    /**
     * Fetch charitable giving data for a specific tax year.
     */
    suspend fun getCharitableGiving(
        businessId: String,
        taxYear: String,
        idempotencyKey: String?
    ): Result<CharitableGivingStruct?> {
        val path = (baseUrl + "individuals/reliefs/charitable-giving/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(businessId) + "/" + taxYear)
        val struct = "CharitableGiving"
        val apiVersion = "3.0"

        val ggg = fetchResult(path,struct,apiVersion,idempotencyKey)
        return when (ggg) {
            is ApiResult.Success ->{
                Result.success(CharitableGivingStruct(ggg.dataStruct))
            }

            is ApiResult.NotFound ->{
                Result.success(null)
            }

            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(ggg.error)
        }

    }

    /**
     * Record charitable giving for the given tax year.
     */
    suspend fun postCharitableGiving(
        businessId: String,
        taxYear: String,
        data: CharitableGivingStruct,
        apiVersion: String = "3.0",
        idempotencyKey: String? = null
    ): Result<String> {
        val url =  baseUrl + "individuals/reliefs/charitable-giving/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(businessId) + "/" + taxYear
        return uploadStruct(url, data.struct, apiVersion, idempotencyKey)
    }

    /**
     * Submits to the charitable giving endpoint for the given tax year, without a body.
     */
    suspend fun updateCharitableGiving(
        businessId: String,
        taxYear: String,
        apiVersion: String = "3.0",
        idempotencyKey: String? = null
    ): Result<String> {
        val url = "${baseUrl}individuals/reliefs/charitable-giving/${HmrcValidation.UrlSegmentEncoder.encodeSegment(businessId)}/${taxYear}"
        return submitPost(url, apiVersion, idempotencyKey)
    }

    // endregion
}
