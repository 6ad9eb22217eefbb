/*
 * Models the financial details of a VAT charge: totals, interest totals, and documents with their
 * line items. Every field is optional, so a partial answer still parses. The amount due sums the
 * documents' outstanding amounts, counting a missing amount or a missing document list as zero,
 * and ignores the totals.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** The financial details of one VAT charge, such as a penalty (VAT API, "Retrieve financial details"). */
@Serializable
data class VatFinancialDetails(
    val totalisations: Totalisations? = null,
    val additionalReceivableTotalisations: InterestTotals? = null,
    val documentDetails: List<DocumentDetail>? = null,
) {
    /** What is still owed on the charge's documents. */
    val amountDue: Double get() = documentDetails.orEmpty().sumOf { it.documentOutstandingAmount ?: 0.0 }

    @Serializable
    data class Totalisations(
        val totalOverdue: Double? = null,
        val totalNotYetDue: Double? = null,
        val totalBalance: Double? = null,
        val totalCredit: Double? = null,
        val totalCleared: Double? = null,
    )

    /**
     * Used both for the charge as a whole and for each document.
     */
    @Serializable
    data class InterestTotals(val interestPostedAmount: Double? = null, val interestAccruingAmount: Double? = null)

    /**
     * One document of the charge. Its outstanding amount feeds amountDue; for example, 120.0 and a
     * missing amount give 120.0.
     */
    @Serializable
    data class DocumentDetail(
        val postingDate: String? = null,
        val issueDate: String? = null,
        val documentTotalAmount: Double? = null,
        val documentClearedAmount: Double? = null,
        val documentOutstandingAmount: Double? = null,
        val documentInterestTotals: InterestTotals? = null,
        val lineItemDetails: List<LineItemDetail>? = null,
    )

    @Serializable
    data class LineItemDetail(
        val chargeDescription: String? = null,
        val periodFromDate: String? = null,
        val periodToDate: String? = null,
        val netDueDate: String? = null,
        val amount: Double? = null,
    )
}
