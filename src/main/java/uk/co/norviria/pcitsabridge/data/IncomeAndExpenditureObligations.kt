/*
 * Models the obligations answer as a list per business, each holding its raw obligation details;
 * IEReturnDetail.of turns one business's details into numbered quarterly rows.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** The quarterly (income and expenditure) obligations of each business (Obligations API). */
@Serializable
data class IncomeAndExpenditureObligations(val obligations: List<BusinessObligations> = emptyList()) {

    @Serializable
    data class BusinessObligations(
        val typeOfBusiness: String = "",
        val businessId: String = "",
        val obligationDetails: List<ObligationDetail> = emptyList(),
    )

    /**
     * Dates stay as the API's text, and receivedDate is null when none is sent.
     */
    @Serializable
    data class ObligationDetail(
        val periodStartDate: String = "",
        val periodEndDate: String = "",
        val dueDate: String = "",
        val receivedDate: String? = null,
        val status: String = "",
    )
}
