/*
 * Decodes the authority's list of UK savings accounts; a response without the list decodes as no
 * accounts.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** An individual's UK savings accounts (Individuals Savings Income API, "List All UK Savings Accounts"). */
@Serializable
data class UKSavingsIds(val savingsAccounts: List<SavingsAccount> = emptyList()) {
    /**
     * The id is required; a missing name decodes as blank.
     */
    @Serializable
    data class SavingsAccount(val savingsAccountId: String, val accountName: String = "")
}
