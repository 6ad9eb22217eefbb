package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsIds

// Savings-income calls: the UK accounts ids, the UK account annual summary and the other savings section.
class BusinessDetailsClient(
    private val tokenProvider: TokenProvider,
    val logger: AbridgeLogger,
    val notifier: (String, String, String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    val json: Json
) {
    private val _clientFlow = MutableStateFlow<HttpClient?>(null)
    var apiKey: String = ""
    var accessToken: String? = null
    var refreshToken: String = ""
    var privateKeyPem: String = ""

    companion object

    suspend fun fetchSavingsIds(
        nino: String,
        correlationId: String? = null
    ): Result<UKSavingsIds> {
        // The NINO goes into the path with spaces and punctuation removed, e.g. "AB 12 34 56 C"
        // becomes "AB123456C".
        val ninoClean = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url =
            getBaseUrl() + "individuals/savings-income/uk-accounts/" + ninoClean
        // A transport failure returns straight from the function, but it still goes through
        // processResult like every other outcome.
        val response = deleteAndGetCorrelationId(url, "2.0", correlationId)
            .getOrElse { return processResult(Result.failure(it)) }
        return processResult(try {
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                Result.success(json.decodeFromString<UKSavingsIds>(body))
            } else if (response.status == HttpStatusCode.NotFound) {
                Result.success(UKSavingsIds(emptyList()))
            } else {
                val responseText = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n${responseText}")
            }
        } catch (e: Throwable) {
            Result.failure(e)
        })
    }
    suspend fun fetchAnnualSummary(
        nino: String,
        taxYear: String,
        savingsAccountId: String,
        correlationId: String? = null
    ): Result<UKSavingsAccountAnnualSummary> {
        val ninoClean = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url =
            getBaseUrl() + "individuals/savings-income/uk-accounts/" + ninoClean + "/" + taxYear + "/" + savingsAccountId
        val response = deleteAndGetCorrelationId(url, "2.0", correlationId)
            .getOrElse { return processResult(Result.failure(it)) }
        return processResult(try {
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                Result.success(json.decodeFromString<UKSavingsAccountAnnualSummary>(body))
            } else if (response.status == HttpStatusCode.NotFound) {
                // A 404 yields a default, empty summary.
                Result.success(UKSavingsAccountAnnualSummary())
            } else {
                val responseText = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$responseText")
            }
        } catch (e: Throwable) {
            Result.failure(e)
        })
    }
    suspend fun fetchOtherSavings(
        nino: String,
        taxYear: String,
        correlationId: String? = null
    ): Result<SavingsSection?> {
        val ninoClean = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url =
            getBaseUrl() + "individuals/savings-income/other/" + ninoClean + "/" + taxYear
        // The three outcomes are kept apart: 404 gives success with null, meaning the section is
        // absent. A failed authorisation becomes a failure with a fixed message, and only Failure
        // carries the underlying error.
        return when(val gg = fetchResult(
            url,
            "OtherSavings",
            "2.0",
            correlationId
        )) {
            is ApiResult.Failure -> Result.failure(gg.error)

            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Success -> Result.success(SavingsSection(gg.dataStruct))
        }
    }
}
