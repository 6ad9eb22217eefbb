package unnamed

import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS

class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private val json: Json,
    private val clientState: MutableStateFlow<HttpClient>
) {

    companion object

    suspend fun fetchNonPayeIncome(
        nino: String,
        taxYear: String,
        nonPaye: EmploymentIncomeDS.NonPayeEmploymentIncome?,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
        // Only the nino passes through cleanId; taxYear goes into the path exactly as given.
        val urlt = "${apiBaseUrl()}individuals/employments-income/non-paye/${PathSegments.cleanId(nino)}/$taxYear"
        // A null wrapper, a null d6 or a d6 whose hasData() is false all go through submitPost
        // with no payload; only d6 with data is uploaded.
        return if (nonPaye?.d6 != null && nonPaye.d6!!.hasData()) {
            return uploadStruct(urlt, nonPaye.d6!!, version, scenario)
        } else {
            submitPost(urlt, version, scenario)
        }
    }

    suspend fun fetchOtherIncome(
        nino: String,
        taxYear: String,
        other: EmploymentIncomeDS.OtherEmploymentIncome?,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
        val urlt = "${apiBaseUrl()}individuals/employments-income/other/${PathSegments.cleanId(nino)}/$taxYear"
        // Same rule as non-PAYE income: only d7 with hasData() true is uploaded, anything else
        // goes to submitPost without a body.
        return if (other?.d7 != null && other.d7!!.hasData()) {
            uploadStruct(urlt, other!!.d7!!, version, scenario)
        } else {
            submitPost(urlt, version, scenario)
        }
    }

    suspend fun fetchForeignPensionIncome(
        nino: String,
        taxYear: String,
        taxObligation: String?
    ): Result<ForeignPensionIncome?> {
        val urlt = "${apiBaseUrl()}individuals/pensions-income/${PathSegments.cleanId(nino)}/$taxYear"
        val version = "2.0"
        // NotFound becomes a success holding null, so callers can tell "no pension record" apart
        // from a failure; NotAuthorized becomes a failure with a fixed message.
        return when (val g = fetchResult(urlt, "ForeignPensionIncome", version, taxObligation)) {
            is ApiResult.Success -> {
                val ppd = ForeignPensionIncome(g.data)
                Result.success(ppd)
            }
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(g.error)
        }
    }

    suspend fun updatePensionIncome(
        nino: String,
        taxYear: String,
        pensionIncome: ForeignPensionIncome,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
	
        val urlt = "${apiBaseUrl()}individuals/pensions-income/${PathSegments.cleanId(nino)}/$taxYear"
        return uploadStruct(urlt, pensionIncome.d, version, scenario)
    }

    suspend fun removePensionIncome(
        nino: String,
        taxYear: String,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
        // Same URL as updatePensionIncome, but no payload is passed to submitPost.
        val urlt = "${apiBaseUrl()}individuals/pensions-income/${PathSegments.cleanId(nino)}/$taxYear"
        return submitPost(urlt, version, scenario)
    }
	
}
