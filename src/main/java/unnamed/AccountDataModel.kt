/*
 * Pairs the spreadsheet's savings accounts with the authority's and derives the changes an update
 * must send. Each source account is matched to an owner account by id, falling back to namesMatch
 * on the name. The pairs are built once, and the change map reads them.
 */
package unnamed

/**
 * The savings tab's UK accounts: the spreadsheet's accounts beside the authority's. An account
 * stands for the authority's account of its id, else of its name; [accountChanges] lists what an
 * update sends: "Add" (a new account), "Rename", "Update" (the year's interest) and "Drop" (an
 * account the spreadsheet no longer has whose interest is set to nothing).
 */
class AccountDataModel(val result: Result<PensionRecord>, val owner: ReturnOwner) {
    /**
     * The load failure's message comes first, then the owner's own error.
     */
    val loadError: String? get() = result.exceptionOrNull()?.message ?: owner.error

    private val sourceAccounts: List<PensionRecord.Account> get() = result.getOrNull()?.accounts.orEmpty()

    /**
     * Built once, on first use. One owner account can be paired with two source accounts if both
     * match it.
     */
    private val pairs: List<Pair<PensionRecord.Account, ReturnOwner.Account?>> by lazy {
        sourceAccounts.map { account ->
            account to (owner.accounts.firstOrNull { it.savingsAccountId == account.savingsAccountId }
                ?: owner.accounts.firstOrNull { namesMatch(it.accountName, account.accountName) })
        }
    }

    val matchedAccounts: List<Pair<PensionRecord.Account, ReturnOwner.Account>> by lazy {
        pairs.mapNotNull { (account, held) -> held?.let { account to it } }
    }

    /**
     * Update compares each source account's struct with the first of the owner account's details
     * accounts, leaving out id and name. Drop keeps owner accounts that no source account was
     * paired with (compared by identity) and that still hold interest. Empty groups are removed,
     * so a key exists only when it has entries.
     */
    val accountChanges: Map<String, List<Pair<PensionRecord.Account?, ReturnOwner.Account?>>> by lazy {
        mapOf(
            "Add" to pairs.filter { it.second == null },
            "Rename" to matchedAccounts.filter { (account, held) -> account.accountName != held.accountName },
            "Update" to matchedAccounts.filter { (account, held) ->
                !account.struct.isDataMatch(held.details.accounts.firstOrNull()?.struct, listOf("savingsAccountId", "accountName"))
            },
            "Drop" to owner.accounts.filter { held -> matchedAccounts.none { it.second === held } && held.details.accounts.any { it.holdsInterest() } }
                .map { null to it },
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * True only when neither side has any account; a failed load counts as none.
     */
    val noAccounts: Boolean get() = sourceAccounts.isEmpty() && owner.accounts.isEmpty()
}
