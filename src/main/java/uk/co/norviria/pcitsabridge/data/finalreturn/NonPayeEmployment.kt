/*
 * Decodes a tax year's non-PAYE employment income from the authority. Every field is optional, so
 * a partial response still decodes.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** Non-PAYE employment income of a tax year (Individuals Employments Income API). */
@Serializable
data class NonPayeEmployment(
    val submittedOn: String? = null,
    val source: String? = null,
    val totalNonPayeIncome: Double? = null,
    val nonPayeIncome: NonPayeIncome? = null,
) {
    /**
     * Only tips are read; EmploymentsDataModel.nonPayeChange compares them with the spreadsheet's.
     */
    @Serializable
    data class NonPayeIncome(val tips: Double? = null)
}
