/*
 * Combines the employment income and employment detail results into one model, and returns null
 * until both results are present.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel

internal class EmploymentsDataLambda() {
    fun runOn(income: Result<EmploymentIncomeDS>?, employments: Result<EmploymentAndDetails>?): EmploymentsDataModel? {
        // A Result holding a failure is still passed through; only a null argument gives null.
        return if (income != null && employments != null) EmploymentsDataModel(income, employments) else null

    }
}
