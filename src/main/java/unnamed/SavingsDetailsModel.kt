/*
 * Compares the spreadsheet's other savings with the authority's, keeping each side as a Result so
 * that a load failure on either side is preserved. Every property recomputes from the two results
 * on each read, and nothing is cached. upToDate compares a missing spreadsheet side as an empty
 * struct and ignores submittedOn. foreignAccountChanges builds on the country-code pairing done by
 * matchedForeignAccounts.
 */
package unnamed

/**
 * The savings tab's other savings (securities and foreign interest): the spreadsheet's beside the
 * authority's, which is null where it holds none. Foreign interest is matched by country;
 * [foreignAccountChanges] lists the countries to add ("Add"), drop ("Drop") and update ("Update").
 */
class SavingsDetailsModel(private val source: Result<SavingsSection>, private val hmrc: Result<SavingsSection?>) {
    /**
     * When both loads failed, the spreadsheet side's error is reported.
     */
    val loadError: String? get() = source.exceptionOrNull()?.message ?: hmrc.exceptionOrNull()?.message

    val sourceSavings: SavingsSection? get() = source.getOrNull()
    val hmrcOtherSavings: SavingsSection? get() = hmrc.getOrNull()
    /**
     * Returns the same value as hmrcOtherSavings under a second name.
     */
    val hmrcSavings: SavingsSection? get() = hmrcOtherSavings

    /** The authority holds the spreadsheet's other savings (a failed side never does). */
    val upToDate: Boolean
        get() = source.isSuccess && hmrc.isSuccess &&
            (sourceSavings?.getDataStruct() ?: SavingsSection().getDataStruct()).isDataMatch(hmrcSavings?.getDataStruct(), listOf("submittedOn"))

    /**
     * Only spreadsheet accounts that have a held account with the same country code appear. If the
     * authority holds two accounts for one country, the first one is paired.
     */
    val matchedForeignAccounts: List<Pair<SavingsSection.ForeignAccount, SavingsSection.ForeignAccount>>
        get() = sourceSavings?.foreignAccounts.orEmpty().mapNotNull { account ->
            hmrcSavings?.foreignAccounts?.firstOrNull { it.countryCode == account.countryCode }?.let { account to it }
        }

    /**
     * Empty groups are filtered out, so matching data gives an empty map. For example, declared
     * FRA and DEU against held DEU and ESP with differing DEU figures gives Add [FRA to null],
     * Drop [null to ESP] and Update [the DEU pair].
     */
    val foreignAccountChanges: Map<String, List<Pair<SavingsSection.ForeignAccount?, SavingsSection.ForeignAccount?>>>
        get() {
            val declared = sourceSavings?.foreignAccounts.orEmpty()
            val held = hmrcSavings?.foreignAccounts.orEmpty()
            return mapOf(
                "Add" to declared.filter { account -> held.none { it.countryCode == account.countryCode } }.map { it to null },
                "Drop" to held.filter { account -> declared.none { it.countryCode == account.countryCode } }.map { null to it },
                "Update" to matchedForeignAccounts.filter { (account, heldAccount) -> !account.struct.isDataMatch(heldAccount.struct) },
            ).filterValues { it.isNotEmpty() }
        }
}
