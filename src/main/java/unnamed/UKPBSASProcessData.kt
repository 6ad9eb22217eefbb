/*
 * Holds ukpBSAdjustableSummary together with a private business name.
 */
package unnamed

data class UKPBSASProcessData(
    val ukpBSAdjustableSummary: FinancialSummary,
    private val businessName: String
)
