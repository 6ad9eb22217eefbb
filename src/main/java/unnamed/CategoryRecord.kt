package unnamed

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A cell whose value is a TaxCategory, with the key and display name passed to BaseCell.
 */
@StabilityInferred(parameters = 0)
class CategoryRecord(category: TaxCategory, key: String, displayName: String) :
    BaseCell<TaxCategory>(category, key, displayName) {
    companion object {
        const val STABILITY: Int = 0x08
    }
}
