/*
 * Pairs two foreign income results into one data model; a null for either argument gives null.
 */
package unnamed

internal class ForeignIncomePairLambda() {
    fun runOn(first: Result<ForeignIncomeStruct>?, second: Result<ForeignIncomeStruct>?): ForeignIncomeDataModel? {
        val firstResult = first ?: return null
        val secondResult = second ?: return null
        return ForeignIncomeDataModel(firstResult, secondResult)
    }
}
