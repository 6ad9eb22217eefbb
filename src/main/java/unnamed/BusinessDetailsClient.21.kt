package unnamed

import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class BusinessDetailsClient(
  private val settingsStore: SettingsStore,
  private val tokenProvider: AuthSession,
  private val logger: (level: String, msg: String, exceptionMsg: String) -> Unit = { _, _, _ -> }
) {
  
  private val requestTimestamps = CopyOnWriteArrayList<Long>()
  
  // Extra fields in responses are skipped instead of failing decoding.
  private val json: Json = Json { ignoreUnknownKeys = true }

  private val clientState = MutableStateFlow(HttpClient())

  private var baseUrl: String = ""
  private var baseUrl2: String = ""


  // Foreign Income
  suspend fun fetchIncomeRecord(
    nino: String,
    taxYear: String,
    testScenario: String? = null
  ): Result<ForeignIncomeStruct?> {
    // This local shadows the property of the same name.
    val baseUrl = getBaseUrl()

    // Only the nino is percent-encoded, so reserved characters in it cannot add path segments.
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    // No separator is inserted, so the base URL must end with "/".
    val path = "${baseUrl}individuals/foreign-income/$safeNino/$taxYear"
    // Fixed for reads, while update and submit take the version as a parameter with the same
    // default.
    val version = "2.0"
    return when (
      val result: ApiResult = fetchResult(
        path, "ForeignIncome", version, testScenario)
    ) {
      is ApiResult.Failure -> Result.failure(result.error)
      // The original status is not kept; callers only see a failure with this generic message.
      ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
      // A missing record is not an error: callers get a successful null and must handle it.
      ApiResult.NotFound -> Result.success(null)
      is ApiResult.Success -> Result.success(
        ForeignIncomeStruct(result.dataStruct)
      )
    }
  }

  suspend fun updateForeignIncome(
    nino: String,
    taxYear: String,
    foreignIncome: ForeignIncomeStruct,
    version: String = "2.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    // Same path as the fetch; only the request method and body differ.
    val path = "${baseUrl}individuals/foreign-income/$safeNino/$taxYear"
    return uploadStruct(path, foreignIncome.struct, version, testScenario)
  }

  suspend fun submitForeignIncome(
    nino: String,
    taxYear: String,
    version: String = "2.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/foreign-income/$safeNino/$taxYear"
    return submitPost(path, version, testScenario)
  }


  // Pension charges
  suspend fun getPensionCharges(
    nino: String,
    taxYear: String,
    testScenario: String? = null
  ): Result<ChargeSet?> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/charges/pensions/$safeNino/$taxYear"
    val version = "3.0"
    return when (
      val result: ApiResult = fetchResult(
        path, "PensionCharges", version, testScenario)
    ) {
      is ApiResult.Failure -> Result.failure(result.error)
      ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
      ApiResult.NotFound -> Result.success(null)
      is ApiResult.Success -> Result.success(
        ChargeSet(result.dataStruct)
      )
    }
  }

  suspend fun updatePensionCharges(
    nino: String,
    taxYear: String,
    charges: ChargeSet,
    version: String = "3.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/charges/pensions/$safeNino/$taxYear"
    return uploadStruct(path, charges.struct, version, testScenario)
  }

  suspend fun submitPensionCharges(
    nino: String,
    taxYear: String,
    version: String = "3.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/charges/pensions/$safeNino/$taxYear"
    return submitPost(path, version, testScenario)
  }

  companion object
}
