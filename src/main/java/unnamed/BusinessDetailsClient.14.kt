package unnamed

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefits

@StabilityInferred(parameters = 0)
class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AccessScopes,
    private val logger: (String, String, String) -> Unit = { msg, meta, level -> }
) {
    companion object

    private val requestTimestamps = CopyOnWriteArrayList<Long>()

    private val errorMapper = ErrorMapper()
    // Unknown response fields are skipped instead of failing decoding, and fields left at their
    // defaults are still written out.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    private val clientState = MutableStateFlow(HttpClient {
        // Configure content negotiation for both requests and responses
        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = false
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                }
            )
        }

        // This block runs as each request is built, not when the client is created, so it reads
        // baseUrl after that property below has been set.
        defaultRequest {
            url(baseUrl)
        }
    })

    // Debug builds go to the test host and release builds to the live API. Paths appended below
    // have no leading slash, so this must end in one.
    private var baseUrl = if (BuildConfig.DEBUG) "https://test-api.service.hmrc.gov.uk/" else "https://api.service.hmrc.gov.uk/"

    /**
     * Submits UK dividends income for a tax year to individuals/dividends-income/uk/{nino}/{taxYear}.
     * An empty record goes through submitPost, otherwise its struct is uploaded.
     */
    suspend fun fetchUkDividendsIncome(
        nino: String,
        taxYear: String,
        record: ClaimsRecord,
        apiVersion: String = "2.0",
        authHeader: String? = null
    ): Result<String> {
        // The NINO is normalized before it goes into the path, so differently formatted input
        // reaches the same resource.
        val url =
            getBaseUrl() + "individuals/dividends-income/uk/${
                HmrcValidation.normalizeNinO(
                    nino
                )
            }/$taxYear"
        // An empty record skips uploadStruct entirely.
        if (record.isEmpty()) {
            return submitPost(url, apiVersion, authHeader)
        } else {
            return uploadStruct(url, record.struct, apiVersion, authHeader)
        }

    }

    /**
     * Fetches foreign dividends for a tax year; a missing record gives a null result.
     */
    suspend fun fetchForeignDividends(
        nino: String,
        taxYear: String,
        authHeader: String?
    ): Result<ForeignDividendsStruct?> {
        val url =
            getBaseUrl() + "individuals/dividends-income/${
                HmrcValidation.normalizeNinO(
                    nino
                )
            }/$taxYear"
        val apiVersion = "2.0"
        val result =
            fetchResult(url, "ForeignDividendsIncome", apiVersion, authHeader)
        return when (result) {
            is ApiResult.Success -> {
                Result.success(ForeignDividendsStruct(result.dataStruct))
            }

            is ApiResult.NotFound -> {
                // A missing record is a success with null, so callers can tell "nothing filed"
                // apart from an error.
                Result.success(null)
            }

            is ApiResult.NotAuthorized -> {
                // Not-authorized carries no error of its own, so a plain exception stands in for
                // it.
                Result.failure(Exception("Not Authorized"))
            }

            is ApiResult.Failure -> {
                Result.failure(result.error)
            }
        }
    }

    /**
     * Submits foreign dividends for a tax year to individuals/dividends-income/{nino}/{taxYear}.
     * An empty struct goes through submitPost, otherwise its data is uploaded.
     */
    suspend fun submitForeignDividends(
        nino: String,
        taxYear: String,
        struct: ForeignDividendsStruct,
        apiVersion: String = "2.0",
        authHeader: String? = null
    ): Result<String> {
        val url =
            getBaseUrl() + "individuals/dividends-income/${
                HmrcValidation.normalizeNinO(
                    nino
                )
            }/$taxYear"
        if (struct.isEmpty()) {
            return submitPost(url, apiVersion, authHeader)
        } else {
            return uploadStruct(url, struct.struct, apiVersion, authHeader)
        }
    }

    /**
     * Fetches state benefits for a tax year (API version 2.0).
     * A 404 gives empty state benefits.
     */
    suspend fun fetchStateBenefits(
        nino: String,
        taxYear: String,
        authHeader: String?
    ):  Result<StateBenefits>{
        val url =
            getBaseUrl() + "individuals/state-benefits/${HmrcValidation.normalizeNinO(nino)}/$taxYear"
        val apiVersion = "2.0"
       val result = deleteAndGetCorrelationId(url, apiVersion, authHeader)
           // A failed call still passes through checkResult, as every other outcome does.
           if (result.isFailure) return Result.failure<StateBenefits>(result.exceptionOrNull()!!).checkResult()
        val benefitsResult: Result<StateBenefits> = try {
            val resp = result.getOrThrow()
            if (resp.status.isSuccess()) {
                val body = resp.bodyAsText()
                    val  benefits = json.decodeFromString(StateBenefits.serializer(), body)
                    Result.Companion.success(benefits)
            } else if (resp.status == HttpStatusCode.NotFound) {
                // A 404 means no benefits are held for that year and gives an empty StateBenefits,
                // not a failure.
                Result.Companion.success(StateBenefits())
            }else {
                val body = resp.bodyAsText()
                Result.Companion.failure(
                    Exception("$url:\n${resp.status}\n$body")
                )
            }
        } catch (e: Throwable) {
            Result.Companion.failure(e)
        }
        return benefitsResult.checkResult()
    }
}
