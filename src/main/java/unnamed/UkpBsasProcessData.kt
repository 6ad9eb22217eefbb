/*
 * Carries the two inputs for UK property adjustments as one value; getUkpBsAdjustableSummary just
 * returns the nullable summary.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

/**
 * The UK property adjustable summary that the BSAS dialog shows and its adjustments are made for, and
 * the business whose adjustments are read from the source data.
 */
data class UkpBsasProcessData(val adjustableSummary: FinancialSummary?, val business: BusinessSummary) {
    fun getUkpBsAdjustableSummary(): FinancialSummary? = adjustableSummary
}
