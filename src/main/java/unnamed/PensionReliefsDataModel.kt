/*
 * Keeps the spreadsheet's and the authority's pension reliefs as two Results and exposes each
 * side's error message or data, plus two checks built on both sides.
 */
package unnamed

/** The pension reliefs tab's model: the spreadsheet's reliefs beside the authority's (empty where it holds none). */
class PensionReliefsDataModel(private val source: Result<ReliefsSection>, private val hmrc: Result<ReliefsSection>) {
    val dataLoadError: String? get() = source.exceptionOrNull()?.message
    val hmrcFetchError: String? get() = hmrc.exceptionOrNull()?.message

    val sourceData: ReliefsSection? get() = source.getOrNull()
    val hmrcData: ReliefsSection? get() = hmrc.getOrNull()

    /**
     * This is false whenever the spreadsheet side failed, and the authority side is passed as null
     * when its fetch failed.
     */
    val matchesHmrc: Boolean get() = sourceData?.struct?.isDataMatch(hmrcData?.struct, listOf("submittedOn")) == true

    /**
     * True if either side loaded and holds data.
     */
    val hasReliefs: Boolean get() = sourceData?.struct?.hasData() == true || hmrcData?.struct?.hasData() == true

    companion object {
        fun load(store: BusinessDataStore): Result<ReliefsSection> =
            store.readSection(TaxCategory.PENSION_RELIEFS, DataStructCatalog.create("PensionReliefs")) { ReliefsSection(it) }
    }
}
