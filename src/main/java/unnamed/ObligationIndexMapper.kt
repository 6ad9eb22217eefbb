/*
 * Converts a list index into a value by applying mapper to the obligation at that index; an
 * out-of-range index throws.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

class ObligationIndexMapper(
    private val mapper: (FinalDeclarationObligations.Obligation) -> Any?,
    private val items: List<FinalDeclarationObligations.Obligation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
