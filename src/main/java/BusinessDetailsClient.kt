import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.source.DataStruct

// This file is an excerpt of the BusinessDetailsClient class, covering its employment-income
// requests: fetching amounts, ignoring and unignoring employment income, and fetching financial
// details. The excerpt uses these members from the other parts:
//   private fun getBaseUrl(): String
//   submitPost, sendWithClient and sendWithClientAlt (each with a defaulted HttpClient parameter)
class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
) {

    private val requestTimestamps = CopyOnWriteArrayList<Long>()

    private val apiSession = ApiSession()

    /**
     * ignoreUnknownKeys lets decoding skip fields missing from the model instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val httpClientState = MutableStateFlow(HttpClient())

    private var apiRoot: String = ""

    companion object {
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // 12. Get Employment Income Amounts
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun getUkPropertyAllowAndAdjust(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<String> {
        // Only nino goes through HmrcValidation.stripNonAlphanumeric before being placed in the
        // path; taxYear and businessId are inserted as given.
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/amounts"

        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        // These checks override any govTestScenario the caller passed. This endpoint forces
        // DEFAULT for ids ending 0002 and 0003, while ignore and unignore use 0000 and 0001, and
        // financial details uses all four. Each match sets the same value, so their order does not
        // matter.
        if (businessId == "00000000-0000-4000-8000-000000000002") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000003") finalTestScenario = "DEFAULT"

        // No body goes with this request. Only the url, version and scenario are passed.
        return submitPost(url, apiVersion, finalTestScenario)
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // 13. Ignore / Unignore Employment Income
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun ignoreEmploymentIncome(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<PostResult> {
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/ignore"
        
        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        if (businessId == "00000000-0000-4000-8000-000000000000") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000001") finalTestScenario = "DEFAULT"

        // An empty string is sent as the body, so ignore carries no payload content.
        return sendWithClientAlt(url, "", apiVersion, finalTestScenario)
    }

    suspend fun unignoreEmploymentIncome(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<PostResult> {
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/unignore"
        
        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        if (businessId == "00000000-0000-4000-8000-000000000000") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000001") finalTestScenario = "DEFAULT"

        // Unignore mirrors ignore: same forced ids, same empty body, only the path suffix differs.
        return sendWithClientAlt(url, "", apiVersion, finalTestScenario)
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // 14. Fetch Financial Details
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun fetchFinancialDetails(
        nino: String,
        taxYear: String,
        businessId: String,
        clientData: EmploymentIncomeDS.Amendment.EmploymentDetails?,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<String> {
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/financial-details"
        
        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        if (businessId == "00000000-0000-4000-8000-000000000000") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000001") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000002") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000003") finalTestScenario = "DEFAULT"

        // Only send a body when there is employment data to send
        val needsClientData = clientData?.dataStruct4?.hasData() == true

        // needsClientData is false when clientData is null, when dataStruct4 is null, or when
        // hasData() is false. All three cases take the bodiless submitPost path.
        if (!needsClientData) {
            return submitPost(url, apiVersion, finalTestScenario)
        }

        val payloadJson = buildJsonObject {
            // clientData cannot be null here, because needsClientData is only true when it is
            // non-null. The body is wrapped under one key, as {"employment":{...}}.
            put("employment", json.encodeToJsonElement(DataStruct.serializer(), clientData!!.dataStruct4))
        }.toString()

        return sendWithClient(url, payloadJson, apiVersion, finalTestScenario)
    }

}
