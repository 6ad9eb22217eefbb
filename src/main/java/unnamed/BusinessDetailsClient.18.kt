package unnamed

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcitsabridge.data.finalreturn.NonPayeEmployment

@OptIn(ExperimentalSerializationApi::class)
@StabilityInferred(parameters = 0)
class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    val tokenProvider: AppConfig,
    val logger: (String, String, String) -> Unit = { _, _, _ -> },
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
) {

    private val errorMapper = ErrorMapper(logger = logger)


    // ignoreUnknownKeys and coerceInputValues let responses with extra fields, or nulls in
    // non-null fields, still decode. explicitNulls = false leaves null properties out of request
    // bodies, while encodeDefaults still sends default values.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
        coerceInputValues = true
    }

    private val clientState = MutableStateFlow(getPlatformHttpClient(settingsStore))

    private lateinit var currentValue: String

    companion object

    suspend fun fetchNonPayeEmployment(nino: String, taxYear: String, correlationId: String?): Result<NonPayeEmployment?> {
        // Only nino is path-encoded. taxYear goes into the URL exactly as given.
        val url = "${getBaseUrl()}individuals/employments-income/non-paye/${PathEncoder.encode(nino)}/$taxYear"
        // A transport failure returns early, but it still goes through normalizeResult like every
        // other outcome.
        val res = deleteAndGetCorrelationId(url = url, version = "2.0", correlationId = correlationId).getOrElse { return Result.failure<NonPayeEmployment?>(it).normalizeResult() }
        val result: Result<NonPayeEmployment?> = try {
            if (res.status.isSuccess()) {
                val ds = json.decodeFromString<NonPayeEmployment>(res.bodyAsText())
                Result.success(ds)
            } else {
                val resStatus = res.status
                // 404 means no non-PAYE record for that year. It is returned as a successful null
                // rather than an error.
                if (resStatus == HttpStatusCode.NotFound) {
                    Result.success(null)
                } else {
                    // A non-404 error becomes an exception carrying the URL, status and body. The
                    // catch below turns it into a failure, as it does for a body that fails to
                    // decode.
                    throw Exception("$url:\n$resStatus\n${res.bodyAsText()}")
                }
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.normalizeResult()
    }

    suspend fun fetchOtherIncomeEmployment(nino: String, taxYear: String, correlationId: String?): Result<EmploymentIncomeDS.OtherEmploymentIncome?> {
        val url = "${getBaseUrl()}individuals/employments-income/other/${PathEncoder.encode(nino)}/$taxYear"
        val apiResult = fetchResult(url = url, endpoint = "OtherEmploymentIncome", version = "2.0", correlationId = correlationId)
        val result: Result<EmploymentIncomeDS.OtherEmploymentIncome?> = when (apiResult) {
            is ApiResult.Success -> {
                val ds = EmploymentIncomeDS.OtherEmploymentIncome(apiResult.dataStruct)
                Result.success(ds)
            }
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> {
                Result.failure(apiResult.error)
            }
        }
        return result.normalizeResult()
    }

    /**
     * Sends the create-employment payload built from the [EmploymentIncomeDS.Amendment]
     * to the employments-income URL.
     *
     * @param nino           the National Insurance number.
     * @param taxYear        the tax year.
     * @param amendment      the [EmploymentIncomeDS.Amendment] object carrying all amended values.
     * @param accept         the API version — defaults to "2.0".
     * @param clientCorrelationId optional correlation ID.
     * @return the employmentId from the response.
     */
    suspend fun amendEmployment(
        nino: String,
        taxYear: String,
        amendment: EmploymentIncomeDS.Amendment,
        accept: String = "2.0",
        clientCorrelationId: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/employments-income/${PathEncoder.encode(nino)}/$taxYear"

        val payload = amendment.toCreatePayload()
        // The body is pretty-printed because of the shared Json settings.
        val jsonBody = json.encodeToString(
            EmploymentsDataModel.CreateEmploymentPayload.serializer(), payload
        )

        val req = sendWithClient(
            url = url,
            body = jsonBody,
            version = accept,
            clientCorrelationId = clientCorrelationId
        )

        return req.fold(
            onSuccess = { response ->
                runCatching {
                    //extract employmentId from the response body
                    val jsonObj = json.decodeFromString<JsonObject>(response.bodyText)
                    // If employmentId is absent, `!!` throws. runCatching then turns that into a
                    // failed Result instead of letting it propagate.
                    jsonObj["employmentId"]!!.jsonPrimitive.content
                }
            },
            onFailure = { Result.failure(it) }
        )
    }


    suspend fun fetchEmploymentRef(
        nino: String,
        taxYear: String,
        employmentId: String,
        accept: String = "2.0",
        clientCorrelationId: String? = null
    ): Result<String>{
        val url = "${getBaseUrl()}individuals/employments-income/${PathEncoder.encode(nino)}/$taxYear/$employmentId"
        // these employment ids are always sent with the DEFAULT correlation id
        val correlationId = when (employmentId) {
            "00000000-0000-4000-8000-000000000002" -> "DEFAULT"
            "00000000-0000-4000-8000-000000000003" -> "DEFAULT"
            else -> clientCorrelationId
        }
        return submitPost(
            url = url,
            version = accept,
            clientCorrelationId = correlationId
        )
    }

}
