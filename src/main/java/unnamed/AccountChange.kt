/*
 * Pairs one savings account id with the annual interest summary to send for it, both fixed when
 * the object is built.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary

/** The annual summary to send for one UK savings account, named by its savings account id. */
class AccountChange(private val savingsAccountId: String, private val summary: UKSavingsAccountAnnualSummary) {
    /**
     * These plain getters expose the two private fields.
     */
    fun getSavingsAccountId(): String = savingsAccountId
    fun getSummary(): UKSavingsAccountAnnualSummary = summary
}
