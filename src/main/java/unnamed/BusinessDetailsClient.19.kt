package unnamed

import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS.Amendment
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS.Amendment.DirectorshipDS

// Suspend calls that fetch or upload student loan, directorship and
// employment amendment data.
class BusinessDetailsClient private constructor(
    private val tokenProvider: AccessToken,
    private val settingsStore: DeviceInfo,
    private val logger: (String, String, String) -> Unit,
    private val errorMapper: ErrorMapper,
    private val json: Json,
    private val clientState: MutableStateFlow<HttpClient>,
    private var baseUrl: String,
    private var baseUrl2: String,
) {

    private val requestTimestamps = CopyOnWriteArrayList<Long>()

    companion object

    suspend fun getStudentLoans(
        nino: String,
        empId: String,
        accountingPeriodId: String,
        studentLoanData: EmploymentIncomeDS.Amendment.StudentLoanBenefits?,
        version: String = "2.0",
        correlationId: String? = null,
    ): Result<String> {
        // Only the nino is stripped to letters and digits; empId and accountingPeriodId go into
        // the path exactly as given.
        val url = "${getBaseUrl()}individuals/employments-income/${TextFormat.stripNonAlphanumeric(nino)}/$empId/$accountingPeriodId/benefit-in-kind/student-loans"

        // These fixed ids always send "DEFAULT" in place of the given value
        val newId = if(accountingPeriodId == "00000000-0000-4000-8000-000000000000")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000001")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000002")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000003")
            "DEFAULT"
        else correlationId

        // Without data to upload, the request is sent without a body
        if (studentLoanData == null || studentLoanData.dataStruct5 == null || !studentLoanData.dataStruct5!!.hasData())
            return sendWithoutData(url, version, newId)

        // Reached only after the check above found dataStruct5 non-null and holding data.
        return uploadStruct(url, studentLoanData.dataStruct5!!, version, newId)
    }

    suspend fun fetchDirectorshipAmendment(
        nino: String,
        accountingPeriodId: String,
        employmentId: String,
        correlationId: String?,
    ) : Result<Amendment.DirectorshipDS?> {

        // Here the period id comes before the employment id, the reverse of the path in
        // getDirectorshipDividends.
        val url = "${getBaseUrl()}individuals/dividends-income/directorship/${TextFormat.stripNonAlphanumeric(nino)}/$accountingPeriodId/$employmentId"
        val name = "directorshipAndDividendInformation"
        val version = "2.0"

        // A missing record is a success holding null, so callers can tell "no directorship" apart
        // from a failed call.
        return when(val result = fetchResult(url, name, version, correlationId)) {
            is ApiResult.Failure -> { Result.failure(result.error) }
            is ApiResult.NotAuthorized -> { Result.failure(Exception("Not Authorized")) }
            is ApiResult.NotFound -> { Result.success(null) }
            is ApiResult.Success -> {
                // The struct from a successful fetch is wrapped as is, with no hasData check.
                val ds = DirectorshipDS(result.dataStruct)
                Result.success(ds)
            }
        }
    }

    suspend fun getDirectorshipDividends(
        nino: String,
        empId: String,
        accountingPeriodId: String,
        directorShipAmendment: Amendment.DirectorshipDS?,
        version: String = "2.0",
        correlationId: String? = null,
    ): Result<String> {

        val url =
            "${getBaseUrl()}individuals/dividends-income/directorship/${TextFormat.stripNonAlphanumeric(nino)}/$empId/$accountingPeriodId"

        // These fixed ids always send "DEFAULT" in place of the given value
        val newId = if(accountingPeriodId == "00000000-0000-4000-8000-000000000000")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000001")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000002")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000003")
            "DEFAULT"
        else correlationId


        // Without data to upload, the request is sent without a body
        val dDs = directorShipAmendment?.dataStruct
        // A wrapper that is present but has a null or empty dataStruct also takes the bodyless
        // path.
        if (directorShipAmendment == null || dDs == null || !dDs.hasData())
            return sendWithoutData(url, version, newId)

        return uploadStruct(url, dDs, version, newId)

    }

    suspend fun getEmploymentIncome(
        nino: String,
        empId: String,
        accountingPeriodId: String,
        employmentIncome: Amendment,
        version: String = "2.0",
        correlationId: String? = null,
    ): Result<String> {

        val url = "${getBaseUrl()}individuals/employments-income/${TextFormat.stripNonAlphanumeric(nino)}/$empId/$accountingPeriodId"

        // These fixed ids always send "DEFAULT" in place of the given value
        val newId  = if(accountingPeriodId == "00000000-0000-4000-8000-000000000000")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000001")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000002")
            "DEFAULT"
        else if(accountingPeriodId == "00000000-0000-4000-8000-000000000003")
            "DEFAULT"
        else correlationId

        // Prefer the nested employment amendment struct when present
        val ds = employmentIncome.dataStruct.getDataValue("EmploymentAmendment") as? StructDataValue
        // If "EmploymentAmendment" is missing or not a StructDataValue, the whole amendment struct
        // is sent.
        val upload = ds?.dataStruct ?: employmentIncome.dataStruct

        // This upload always goes out with a body, even when the struct holds no data.
        return uploadStruct(url, upload, version, newId)
    }
}
