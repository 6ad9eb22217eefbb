package unnamed

import uk.co.norviria.pcitsabridge.data.TaxCalculations

// Maps every calculation to null, i.e. no explicit value.
object ItemKeySelector : (TaxCalculations.Calculation) -> Nothing? {
    /**
     * The calculation is never read, so every item yields null.
     */
    override fun invoke(item: TaxCalculations.Calculation): Nothing? = null
}
