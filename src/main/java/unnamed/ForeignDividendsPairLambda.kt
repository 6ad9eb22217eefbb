/*
 * Pairs two foreign dividends results into one result object, or returns null if either is
 * missing.
 */
package unnamed

/** foreign dividends data paired */
internal class ForeignDividendsPairLambda() {
    fun runOn(first: Result<ForeignDividendsStruct>?, second: Result<ForeignDividendsStruct>?): ForeignDividendsResult? {
        // Failed Results are kept; only null returns early.
        val firstResult = first ?: return null
        val secondResult = second ?: return null
        return ForeignDividendsResult(firstResult, secondResult)
    }
}
