/*
 * Holds savings accounts read from the authority, each with its annual summary turned into the
 * account model that PensionRecord uses. The secondary Details constructor serialises a summary to
 * JSON, wraps it as the single item under ukSavingsAccount, and parses the result as a
 * UkSavingsAccounts struct.
 */
package unnamed

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary

/**
 * The UK savings accounts that the authority holds for the NI number, each with its annual summary
 * for the tax year; [error] tells why they could not be read.
 */
class ReturnOwner(val accounts: List<Account>, val error: String? = null) {
    class Account(val savingsAccountId: String, val accountName: String, val details: Details)

    /** The tax year's interest, as an account of the spreadsheet's kind; none when the authority holds no figure. */
    class Details(val accounts: List<PensionRecord.Account>) {
        /**
         * A summary that serialises to an empty object skips the parse and yields an empty list,
         * so a summary with no figures gives no accounts.
         */
        constructor(summary: UKSavingsAccountAnnualSummary) : this(
            Json.encodeToJsonElement(summary).jsonObject.takeIf { it.isNotEmpty() }?.let { figures ->
                val json = JsonObject(mapOf("ukSavingsAccount" to JsonArray(listOf(figures)))).toString()
                // hmrcStruct marks the parsed values as the authority's, so these accounts carry
                // that origin.
                PensionRecord(hmrcStruct(json, "UkSavingsAccounts")).accounts
            }.orEmpty()
        )
    }
}
