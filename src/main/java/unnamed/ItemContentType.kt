/*
 * Turns a list index into a value by applying mapper to the calculation at that index, which
 * throws if it is out of range.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.TaxCalculations

class ItemContentType(
    private val mapper: (TaxCalculations.Calculation) -> Any?,
    private val items: List<TaxCalculations.Calculation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
