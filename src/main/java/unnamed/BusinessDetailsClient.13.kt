package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.TaxCalculations

class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val callback: (String, String, String) -> Unit,
    private val apiSettings: ApiSettings,
) {

    private val timestamps: CopyOnWriteArrayList<Long> = CopyOnWriteArrayList()
    /**
     * Unknown keys are ignored so that responses carrying fields the data classes lack still
     * decode, and lenient parsing accepts relaxed JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val clientState: MutableStateFlow<HttpClient?> = MutableStateFlow(null)

    private lateinit var baseUrl: String
    private lateinit var accessToken: String
    private var refreshToken: String? = null
    private var initialized: Boolean? = null


    /**
     * Lists the self-assessment tax calculations for an individual
     */
    suspend fun fetchTaxCalculations(
        nino: String,
        taxYear: String,
        version: String = "8.0",
        correlationId: String? = null
    ): Result<TaxCalculations> {

        // Only the nino is stripped of non-alphanumeric characters, so "AB 12 34 56 C" and
        // "AB123456C" give the same URL; taxYear is inserted as given.
        val url =
            "${getBaseUrl()}individuals/calculations/${
                HmrcValidation.stripNonAlphanumeric(
                    nino
                )
            }/self-assessment/$taxYear"

        val x = deleteAndGetCorrelationId(url, version, correlationId)

        if (x.isFailure) {
            val failure = x.exceptionOrNull()
            // If the failed result carries no exception, a generic one is used so a failure is
            // never lost.
            return if (failure != null) Result.failure(failure)
            else Result.failure(Exception("Unknown error"))
        }

        val response = x.getOrThrow()

        if (!response.status.isSuccess()) {
            if (response.status == HttpStatusCode.NotFound) {
                // A 404 is reported as an empty list of calculations
                val empty: TaxCalculations = TaxCalculations(emptyList())
                return Result.success(empty)
            }
            val errorBody = response.bodyAsText()
            // The error message holds the URL, the status and the response body on separate lines.
            return Result.failure(Exception("$url:\n${response.status}\n$errorBody"))
        }

        val responseContent = response.bodyAsText()
        // decodeFromString is not caught here, so a malformed or mismatched body throws out of
        // this function instead of coming back as Result.failure.
        val decoded = json.decodeFromString<TaxCalculations>(responseContent)
        return Result.success(decoded)
    }



    /**
     * Gets the details of a self-assessment tax calculation for an individual
     */
    suspend fun fetchIndividualCalculation(
        nino: String,
        taxYear: String,
        calculationId: String,
        version: String = "8.0",
        correlationId: String? = null,
    ): Result<IndividualCalculation> {
        val url = "${getBaseUrl()}individuals/calculations/${HmrcValidation.stripNonAlphanumeric(nino)}/self-assessment/${taxYear}/$calculationId"
        val x = deleteAndGetCorrelationId(url, version, correlationId)

        if (x.isFailure) {
            return Result.failure(x.exceptionOrNull() ?: Exception("Unknown error"))
        }

        val response = x.getOrThrow()

        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            return Result.failure(Exception("$url:\n${response.status}\n$errorBody"))
        }

        val responseContent = response.bodyAsText()
        val decoded = json.decodeFromString<IndividualCalculation>(responseContent)
        return Result.success(decoded)
    }

    /**
     * Get the requested calculation detail from a self-assessment tax calculation for an individual
     * @param detailName Name of the requested calculation detail part
     * @param correlationId Optional correlationId for tracing
     * @return Result containing the PostResult
     */
    suspend fun fetchCalculationDetail(
        nino: String,
        taxYear: String,
        calculationId: String,
        detailName: String,
        version: String = "8.0",
        correlationId: String? = null,
    ): Result<PostResult> {

        val url = "${getBaseUrl()}individuals/calculations/${HmrcValidation.stripNonAlphanumeric(nino)}/self-assessment/${taxYear}/$calculationId/$detailName"
        return sendWithClient(url, "", version, correlationId)
    }



    /**
     * Gets UK dividends income for an individual
     */
    suspend fun fetchUkDividendsIncome(
        nino: String,
        taxYear: String,
        correlationId: String? = null,
    ): Result<ClaimsRecord?> {
        val url = "${getBaseUrl()}individuals/dividends-income/uk/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear"
        // This endpoint always uses version 2.0, unlike the calculation calls, which default to
        // 8.0 and let the caller override it.
        val version = "2.0"

        // NotFound becomes success with null, so callers must tell "no record" (null) apart from
        // an error (failure).
        return when (val x = fetchResult(url, "UkDividendsIncome", version, correlationId)) {
            is ApiResult.Success -> Result.success(ClaimsRecord(x.dataStruct))
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(x.error)
        }
    }

    companion object

}
