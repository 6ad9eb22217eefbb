package unnamed

import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary

/** The annual summary to send for one UK savings account, named by its savings account id. */
class AccountChange(private val accountType: String, private val summary: UKSavingsAccountAnnualSummary) {
    fun getAccountType(): String = accountType
    fun getSummary(): UKSavingsAccountAnnualSummary = summary
}
