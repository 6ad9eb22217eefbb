/*
 * Holds listed and custom employment lists, together with optional non-PAYE income and other
 * employment income, as one immutable value.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.finalreturn.Employment
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS.OtherEmploymentIncome
import uk.co.norviria.pcitsabridge.data.finalreturn.NonPayeEmployment

data class EmploymentAndDetails(
    val employments: List<Employment>,
    val customEmployments: List<Employment>,
    val nonPayeEmployment: NonPayeEmployment?,
    val otherEmploymentIncome: OtherEmploymentIncome?,
) {
    /**
     * Only the two lists are checked here, and either one being non-empty is enough.
     */
    fun hasEmployments(): Boolean = employments.isNotEmpty() || customEmployments.isNotEmpty()
}
