package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.TaxCalculations

// Tax calculation table: shows a message when there are no calculations, otherwise
// a title row above a scrollable lazy list with a scrollbar.
@Composable
fun TaxCalculationTable(
    calculations: List<TaxCalculations.Calculation>,
    onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
) {

    val width = Modifier.fillMaxWidth()

    if (calculations.isEmpty()) {
        Text("No matching Tax calculations", fontSize = 18.sp)
    } else {
        // Shared by the list and the scrollbar adapter so the scrollbar tracks the list; created
        // only in this branch, so scroll position resets after the list has been empty.
        val listState = rememberLazyListState()
        Column(
            modifier = width,
            verticalArrangement = Arrangement.Top
        ) {
            // Kept outside the lazy list so the titles stay fixed while rows scroll.
            TaxCalculationTitleRow()

            Box(modifier = width, contentAlignment = Alignment.TopStart) {
                // Keyed on the list and both callbacks, so the item lambda is rebuilt only when
                // one of them changes; `this` hands the LazyListScope receiver to
                // TaxLazyListItems.
                val lazyListItems: LazyListScope.() -> Unit =
                    remember(calculations, onSelectCalculation, onGetHMRCAssist) {
                        {
                            TaxLazyListItems(
                                calculations,
                                onSelectCalculation,
                                onGetHMRCAssist,
                                this
                            )
                        }
                    }
                // End padding keeps rows clear of the scrollbar, which is overlaid on the same Box
                // at its end edge.
                LazyColumn(
                    modifier = width.padding(end = 16.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = lazyListItems
                )
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(listState)
                )
            }
        }
    }
}
