/*
 * Reads the UK savings accounts from the savings income section of the store and wraps each
 * account's struct in an Account. Account exposes the account id, the name, the entries for
 * display and the tax year's taxed and untaxed interest.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** The spreadsheet's UK savings accounts (its savings income section), each with the tax year's interest. */
class PensionRecord(val struct: DataStruct = DataStructCatalog.create("UkSavingsAccounts")) {
    val accounts: List<Account> get() = struct.getListDataStruct("ukSavingsAccount").map { Account(it) }

    /** One UK savings account: the authority's id for it where the spreadsheet gives one, its name and interest. */
    class Account(val struct: DataStruct) {
        /**
         * A blank id becomes null, so callers see null both when the field is missing and when it
         * is empty.
         */
        val savingsAccountId: String? get() = struct.getStringOrNull("savingsAccountId")?.ifBlank { null }
        val accountName: String get() = struct.getStringValue("accountName")

        /** Its name and figures, for the tab's rows. */
        val values: Collection<Map.Entry<ValueMap, DataValue>>
            get() = struct.dataEntries.filterNot { it.key.matchesName("savingsAccountId") }

        /**
         * Passes both figures exactly as read, taxed first and untaxed second; holdsInterest
         * counts a null figure as zero.
         */
        fun summary() = UKSavingsAccountAnnualSummary(struct.getDoubleOrNull("taxedUkInterest"), struct.getDoubleOrNull("untaxedUkInterest"))

        /** Interest other than nothing or zero. */
        fun holdsInterest(): Boolean = summary().let { (it.taxedUkInterest ?: 0.0) != 0.0 || (it.untaxedUkInterest ?: 0.0) != 0.0 }
    }

    companion object {
        /**
         * Each call builds a fresh struct template, and a failed read comes back as a failed
         * Result rather than a thrown exception.
         */
        fun load(store: BusinessDataStore): Result<PensionRecord> =
            store.readSection(TaxCategory.SAVINGS_INCOME, DataStructCatalog.create("UkSavingsAccounts")) { PensionRecord(it) }
    }
}

/** The tab's name for matching a field by its short name. */
infix fun ValueMap.fitsName(name: String): Boolean = matchesName(name)
