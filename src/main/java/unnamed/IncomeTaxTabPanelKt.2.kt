package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
private fun menuItems(
    items: List<String>,
    translations: Map<String, String>,
    income: MutableState<String>,
    expanded: MutableState<Boolean>,
    scope: ColumnScope
) {
    // The raw item, not its translation, is what goes to setValueAndResetFlag. Translation affects
    // only the displayed text.
    items.forEach { item ->
        DropdownMenuItem(
            { translatedText(translations, item) },
            { setValueAndResetFlag(item, income, expanded) }
        )
    }
}

@Composable
private fun dropdownMenuBox(
    translations: Map<String, String>,
    selected: MutableState<String>,
    isDropdownOpen: MutableState<Boolean>,
    items: List<String>,
    scope: ExposedDropdownMenuBoxScope
) {
    // Shows the translated text of the selection, or the raw value when no translation exists.
    val value = translations[getSelected(selected)] ?: getSelected(selected)

    // The field is read-only and ignores edits, so the shown text changes only when selected
    // changes.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        modifier = with(scope) {
            // Anchors the menu to this field. PrimaryNotEditable matches readOnly, so a tap opens
            // the menu rather than starting text entry.
            Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        },
        label = IncomeTaxTabPanelLambdas.getCalculationTypeLambda(),
        trailingIcon = { dropdownTrailingIcon(isDropdownOpen) }
    )

    // Dismissal runs resetFlag on the same open state that the items receive.
    scope.ExposedDropdownMenu(
        isExpanded(isDropdownOpen),
        { resetFlag(isDropdownOpen) }
    ) { menuItems(items, translations, selected, isDropdownOpen, this) }
}

private fun getSelected(selected: MutableState<String>): String {
    return selected.value
}

private fun setSelected(selected: MutableState<String>, value: String) {
    selected.value = value
}

private fun isExpanded(isExpanded: MutableState<Boolean>): Boolean {
    return isExpanded.value
}

private fun setExpanded(isExpanded: MutableState<Boolean>, value: Boolean) {

    isExpanded.value = value
}

private fun isDropdownOpen(isDropdownOpen: MutableState<Boolean>): Boolean {
    return isDropdownOpen.value
}

private fun setDropdownOpen(isDropdownOpen: MutableState<Boolean>, value: Boolean) {

    isDropdownOpen.value = value
}

// Sets the flag and hands the current selection to the callback.
private fun selectItem(
    onSelect: (String) -> Unit,
    dropdownOpen: MutableState<Boolean>,
    selected: MutableState<String>

) {
    // The flag is set before onSelect runs, so the callback already sees it as true.
    setDropdownOpen(dropdownOpen, true)
    onSelect(getSelected(selected))
}
