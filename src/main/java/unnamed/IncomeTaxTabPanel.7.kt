package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card content: title row with the account dropdown, a progress indicator while computing and the
// trigger button, followed by the table of calculations.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaxCalculationsCardContent(calculations: List<Calculation>, onSelectCalc: (Calculation) -> Unit, onRemove: (Calculation) -> Unit, isComputing: MutableState<Boolean>, onTriggerTaxCalcs: (String) -> Unit, selectedAccount: ActiveAccount, isDropdownExpanded: MutableState<Boolean>, displayNamesMap: Map<String, String>, selectedAccountName: MutableState<String>, accountNames: List<String>, colScope: ColumnScope) {
    with(colScope) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TitleLarge("Tax Calculations")
                // The weighted spacer takes the free width, pushing the dropdown and button to the
                // row's end.
                Spacer(Modifier.weight(1f, true))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Expansion lives in the shared isDropdownExpanded state, so dropdownMenuBox
                    // can close the menu too.
                    ExposedDropdownMenuBox(
                        expanded = isExpanded(isDropdownExpanded),
                        onExpandedChange = { updateFlag(isDropdownExpanded, it) },
                        content = {
                            dropdownMenuBox(
                                displayNamesMap,
                                selectedAccountName,
                                isDropdownExpanded,
                                accountNames,
                                this
                            )
                        })
                    // isDropdownOpen(isComputing) decides both the progress indicator here and the
                    // button's enabled flag below, so the button is disabled whenever the
                    // indicator shows.
                    if (isDropdownOpen(isComputing)) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .then(
                                    Modifier
                                        .size(24.dp)
                                        .padding(horizontal = 8.dp)
                                )
                        )
                    } else {
                        Spacer(Modifier.width(40.dp))
                    }
                    // The click hands the trigger, the computing state and the selected name to
                    // selectItem rather than calling onTriggerTaxCalcs directly.
                    Button(
                        onClick = {
                            selectItem(
                                onPick = onTriggerTaxCalcs,
                                loadingState = isComputing,
                                selectedState = selectedAccountName
                            )
                        },
                        modifier = Modifier.width(200.dp),
                        enabled = !selectedAccount.isBusy() && !isDropdownOpen(isComputing),
                        content = IncomeTaxTabPanelLambdas.getTriggerTaxLambda()
                    )
                }
            }
            TaxCalculationTable(
                calculations,
                onSelectCalc,
                onRemove
            )
        }
    }
}

// Adds the calculations, sorted, as items of the lazy list.
fun TaxLazyListItems(calculations: List<Calculation>, onSelectCalc: (Calculation) -> Unit, onRemove: (Calculation) -> Unit, lazyListScope: LazyListScope) {
    // sortedWith builds a new list, so the caller's calculations keep their order.
    val sortedCalcs = calculations.sortedWith(ItemComparator())
    // The count, content type and item content all read the same sortedCalcs, so index i means the
    // same calculation in each.
    lazyListScope.items(
        count = sortedCalcs.size,
        key = null,
        contentType = ItemContentType(ItemKeySelector.INSTANCE, sortedCalcs),
        itemContent = ItemContentLambda(sortedCalcs, onSelectCalc, onRemove)
    )
}
