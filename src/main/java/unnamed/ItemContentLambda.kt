/*
 * Renders one row of a lazy tax-calculation list by fetching the calculation at the given index
 * and routing both row actions to the supplied callbacks.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.TaxCalculations

class ItemContentLambda(
    private val items: List<TaxCalculations.Calculation>,
    private val onView: (TaxCalculations.Calculation) -> Unit,
    private val onDetail: (TaxCalculations.Calculation) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // An index outside items makes List.get throw IndexOutOfBoundsException.
        val item = items[index]
        TaxCalculationRow(
            calculation = item,
            onSelectTaxCalculation = { onView(item) },
            onGetHMRCAssist = { onDetail(item) }
        )
    }
}
