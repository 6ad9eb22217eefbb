package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations

class BusinessDetailsClient {
    private lateinit var settingsStore: DeviceInfo
    private lateinit var baseUrl: String
    private lateinit var baseUrl2: String
    private var refreshToken: String? = null
    private lateinit var boundClient: MutableStateFlow<HttpClient>
    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val errorMapper = ErrorMapper()

    /**
     * Unknown response fields are skipped rather than failing decoding, and null properties are
     * left out of encoded bodies instead of being written as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    suspend fun saveForeignPropertyDetail(
        nino: String,
        taxYear: String,
        accountingType:String,
        detail: ForeignPropertyDetail,
        methodOverride: String = "6.0",
        correlationIdOverride: String? = null
    ) :Result<String>{
        val propertyId = detail.propertyId
        // Without a property id the detail is created, otherwise the existing property is updated
        if (propertyId.isNullOrEmpty()) {
            // Only nino goes through encodeSegment; taxYear and accountingType are inserted as
            // given, so they must already be URL-safe.
            val url =
                resolveBaseUrl() + "individuals/business/property/foreign/${HmrcValidation.encodeSegment(nino)}/$taxYear/details/${accountingType}"
            val bodyString = json.encodeToString(detail)
            return sendWithClient(
                url,
                bodyString,
                methodOverride,
                correlationIdOverride
            ).map { it.correlationId }

        } else {
            // The update path has no tax year, and propertyId comes before accountingType.
            val url =
                resolveBaseUrl() + "individuals/business/property/foreign/${HmrcValidation.encodeSegment(nino)}/details/${propertyId}/$accountingType"
            val bodyString = json.encodeToString(detail)
            return sendWithClientAlt(url, bodyString, methodOverride, correlationIdOverride)
        }
    }

    suspend fun fetchIncomeAndExpenditure(
        nino: String,
        fromDate: String,
        toDate: String,
        methodOverride: String = "3.0",
        correlationIdOverride: String? = null
    ): Result<IncomeAndExpenditureObligations> {
        val params = Parameters.build {
            append("fromDate", fromDate)
            append("toDate", toDate)
        }

        val url =
            resolveBaseUrl() + "obligations/details/${HmrcValidation.encodeSegment(nino)}/income-and-expenditure?${params.formUrlEncode()}"

        // A failed request returns its failure unchanged, before any status check.
        val resp= deleteAndGetCorrelationId(
            url,
            methodOverride,
            correlationIdOverride).getOrElse { return Result.failure(it) }
        // The failure message carries the URL, status and raw body.
        if (!resp.status.isSuccess()) {
            val bodyText = resp.bodyAsText()
            return Result.failure(Exception("$url:\n${resp.status}\n$bodyText"))
        }
        val bodyText = resp.bodyAsText()
        // A body that does not parse throws here rather than returning a failure.
        return Result.success(json.decodeFromString<IncomeAndExpenditureObligations>(bodyText))

    }

    companion object
}
