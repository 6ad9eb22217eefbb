/*
 * Renders one row of a lazy list of final-declaration obligations: it fetches the obligation by
 * index and shows it in FinalObligationsRow, whose selection calls onSelect with that obligation.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

class ObligationItemRenderer(
    private val items: List<FinalDeclarationObligations.Obligation>,
    private val onSelect: (FinalDeclarationObligations.Obligation) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val obligation = items[index]
        FinalObligationsRow(obligationDetail = obligation, onSelect = { onSelect(obligation) })
    }
}
