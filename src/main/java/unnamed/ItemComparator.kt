/*
 * Sorts tax calculations by their timestamps, which are compared as milliseconds from
 * DateFormatter.toMillis.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.TaxCalculations

// Orders calculations by timestamp, newest first.
class ItemComparator : Comparator<TaxCalculations.Calculation> {
    override fun compare(left: TaxCalculations.Calculation, right: TaxCalculations.Calculation): Int {
        // Right is passed before left, which reverses the natural order so that later timestamps
        // sort first.
        return compareValues(
            DateFormatter.toMillis(right.calculationTimestamp),
            DateFormatter.toMillis(left.calculationTimestamp)
        )
    }
}
