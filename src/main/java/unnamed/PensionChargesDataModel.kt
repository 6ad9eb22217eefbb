/*
 * Holds two load outcomes, the declared charges and the authority's, each either a ChargeSet or a
 * failure whose message becomes the error text. Matching compares both structs while excluding
 * submittedOn, and charges exist when either side holds data.
 */
package unnamed

/** The pension charges tab's model: the spreadsheet's charges beside the authority's (empty where it holds none). */
class PensionChargesDataModel(private val source: Result<ChargeSet>, private val hmrc: Result<ChargeSet>) {
    fun loadError(): String? = source.exceptionOrNull()?.message
    fun fetchError(): String? = hmrc.exceptionOrNull()?.message

    fun declaredCharges(): ChargeSet? = source.getOrNull()
    fun hmrcCharges(): ChargeSet? = hmrc.getOrNull()

    /**
     * False whenever the declared charges failed to load, whatever the authority returned.
     */
    fun isMatching(): Boolean = declaredCharges()?.struct?.isDataMatch(hmrcCharges()?.struct, listOf("submittedOn")) == true

    fun hasCharges(): Boolean = declaredCharges()?.struct?.hasData() == true || hmrcCharges()?.struct?.hasData() == true

    companion object {
        fun load(store: BusinessDataStore): Result<ChargeSet> =
            store.readSection(TaxCategory.PENSION_CHARGES, DataStructCatalog.create("PensionCharges")) { ChargeSet(it) }
    }
}
