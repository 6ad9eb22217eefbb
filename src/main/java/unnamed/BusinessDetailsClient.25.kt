package unnamed

import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary

// Part of BusinessDetailsClient: the calls that add or rename a UK savings account,
// submit annual savings summaries and other income, and fetch other income or VAT information.
// Members used here but declared in other parts of the class:
//   fun getBaseUrl(): String
//   suspend fun awaitHttpClient(): Result<Unit>
//   suspend fun sendWithClient(url: String, body: String, s2: String, s3: String?): Result<PostResult>
//   suspend fun postRequest(url: String, body: String, s2: String, s3: String?): Result<String>
//   suspend fun getRequest(url: String, s2: String, s3: String?, client: HttpClient?): Result<String>
//   suspend fun deleteAndGetCorrelationId(url: String, s2: String, s3: String?, client: HttpClient?): Result<HttpResponse>
//   suspend fun uploadStruct(url: String, struct: DataStruct, s3: String, s4: String?): Result<String>
class BusinessDetailsClient {

    private val json: Json
    suspend fun updateAccountName(
        nino: String,
        pair: Pair<String, String>,
        version: String = "2.0",
        correlationId: String? = null
    ): Result<String> {
        // The pair is read as (account id, account name), not (name, id).
        val (accountId, accountName) = pair
        val body = buildJsonObject {
            put("accountName", accountName)
        }
        val bodyString = json.encodeToString(JsonObject.serializer(), body)

        // An empty account id means the account does not exist yet, so the same name-only body is
        // either sent to create it or posted to rename it.
        return if (accountId.isEmpty()) {
            // getting the url
            val url = getBaseUrl() + "individuals/savings-income/uk-accounts/" + HmrcValidation.instance.stripNonAlphanumeric(
                nino
            )
            // No account id yet: send the request that adds the account.
            val putResult = sendWithClient(url, bodyString, version, correlationId)
            // Return the raw response body.
            putResult.mapCatching { it.getBodyText() }
        } else {
            // getting the url
            val url = getBaseUrl() + "individuals/savings-income/uk-accounts/" + HmrcValidation.instance.stripNonAlphanumeric(
                nino
            ) + "/account-name/" + accountId
            // Rename the existing account.
            val putResult = postRequest(url, bodyString, version, correlationId)
            // Only success or failure matters here; the response body is dropped.
            putResult.mapCatching { "" }
        }
    }
    suspend fun submitAnnualSummary(
        nino: String,
        taxYear: String,
        accountChange: AccountChange,
        version: String = "2.0",
        correlationId: String? = null
    ): Result<String> {
        // The path ends with the account type taken from the change, so each account type goes to
        // its own endpoint. The tax year is inserted exactly as passed.
        val url = getBaseUrl() + "individuals/savings-income/uk-accounts/" + HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + taxYear + "/" + accountChange.getAccountType()
        val summary = accountChange.getSummary()
        val summaryString = json.encodeToString(UKSavingsAccountAnnualSummary.serializer(), summary)
        val summaryResult = postRequest(url, summaryString, version, correlationId)
        return summaryResult
    }
    suspend fun submitOtherIncome(nino: String, taxYear: String, savingsSection: SavingsSection, version: String = "2.0", correlationId: String? = null): Result<String> {
        // This path must stay identical to the one in getOtherIncome, so that a submission can be
        // read back.
        val url = getBaseUrl() + "individuals/savings-income/other/" + HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + taxYear
        return uploadStruct(url, savingsSection.getDataStruct(), version, correlationId)
    }
    suspend fun getOtherIncome(nino: String, taxYear: String, version: String = "2.0", correlationId: String? = null): Result<String> {
        val url = getBaseUrl() + "individuals/savings-income/other/" + HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + taxYear
        return getRequest(url, version, correlationId)
    }

    /**
     * This defaults to version 1.0, unlike the savings calls, and returns the raw response rather
     * than its body text.
     */
    suspend fun getVatInformation(
        nino: String,
        version: String = "1.0",
        correlationId: String? = null
    ): Result<HttpResponse> {
        // Stop before building the URL if the HTTP client never became ready, and pass its failure
        // through unchanged.
        awaitHttpClient().onFailure {
            return Result.failure(it)
        }
        // Only digits are kept from the identifier here, whereas the savings calls keep letters
        // and digits.
        val url = getBaseUrl() + "organisations/vat/${HmrcValidation.instance.stripNonDigits(nino)}/information"

        return deleteAndGetCorrelationId(url, version, correlationId)
    }

    companion object
}
