package unnamed

/** The UK property adjustable summary that the BSAS dialog shows and its adjustments are made for. */
data class UkpBsasProcessData(val adjustableSummary: FinancialSummary?) {
    fun getUkpBsAdjustableSummary(): FinancialSummary? = adjustableSummary
}
