package unnamed

/**
 * The UK dividends tab's model: the spreadsheet's UK dividends beside the authority's record for
 * the tax year (an empty record where it holds none).
 */
class ClaimsDataModel(val sourceDividends: Result<ClaimsRecord>, val hmrcDividends: Result<ClaimsRecord>) {
    val dataLoadError: String? get() = sourceDividends.exceptionOrNull()?.message
    val hmrcFetchError: String? get() = hmrcDividends.exceptionOrNull()?.message

    /** The authority holds the spreadsheet's figures; when it time-stamps them, that is left out. */
    val hmrcMatchesSource: Boolean
        get() = sourceDividends.getOrNull()?.struct?.isDataMatch(hmrcDividends.getOrNull()?.struct, listOf("submittedOn")) == true

    val noDividendsDeclared: Boolean
        get() = sourceDividends.getOrNull()?.isEmpty() != false && hmrcDividends.getOrNull()?.isEmpty() != false

    companion object {
        /** The spreadsheet's UK dividends section; a field that does not fit fails the load. */
        fun load(store: BusinessDataStore): Result<ClaimsRecord> =
            store.readSection(TaxCategory.UK_DIVIDENDS, DataStructCatalog.create("UkDividendsIncome")) { ClaimsRecord(it) }
    }
}
