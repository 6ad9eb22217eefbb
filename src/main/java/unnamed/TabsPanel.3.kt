package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.VatAccountState

// This file holds one section of the tabs panel: state readers and writers,
// small flag helpers, and the composables that build the tab menu buttons.

private fun clearBusinessDetail(state: MutableState<BusinessDetail?>) {
    // Clearing stores null, so getBusinessDetail returns null afterwards.
    setBusinessDetail(state, null)
}

// Runs the view model's refresh in the given scope.
private fun launchRefresh(scope: CoroutineScope, viewModel: ForeignPropertyViewModel) {
    // launch returns at once, so the caller carries on before refresh completes. The work is
    // cancelled if the scope is cancelled.
    scope.launch { viewModel.refresh() }
}

private fun closePrimaryDialog(state: MutableState<Boolean>) {
    setPrimaryDialogOpen(state, false)
}

private fun closeSecondaryDialog(state: MutableState<Boolean>) {
    setSecondaryDialogOpen(state, false)
}

/**
 * These readers return state.value. When called during composition, the read subscribes the caller
 * to recomposition when that state changes.
 */
private fun getUserSession(state: State<UserSession?>): UserSession? {
    return state.value
}

private fun getPrimaryText(state: State<String?>): String? {
    return state.value
}

private fun getSecondaryText(state: State<String?>): String? {
    return state.value
}

private fun getLoadState(state: State<ForeignPropertyViewModel.LoadState>): ForeignPropertyViewModel.LoadState {
    return state.value
}

private fun getActiveAccount(state: State<ActiveAccount?>): ActiveAccount? {
    return state.value
}

private fun getNiReturnsState(state: State<NiReturnsState>): NiReturnsState {
    return state.value
}

private fun getVatAccountState(state: State<VatAccountState>): VatAccountState {
    return state.value
}

private fun getFilePairs(state: State<List<FilePair>>): List<FilePair> {
    return state.value
}

private fun getTaxCalculations(state: State<TaxCalculations?>): TaxCalculations? {
    return state.value
}

private fun getMtdError(state: State<MtdError?>): MtdError? {
    return state.value
}

private fun getIsaSpec(state: State<IsaSpec?>): IsaSpec? {
    return state.value
}

private fun isPrimaryDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPrimaryDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSecondaryDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondaryDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStringListState(state: State<List<String>>): List<String> {
    return state.value
}

private fun getSelectedText(state: State<String?>): String? {
    return state.value
}

private fun getHttpResultMap(state: State<Map<String, HttpResult?>>): Map<String, HttpResult?> {
    return state.value
}

private fun getBusinessSources(state: State<BusinessSources?>): BusinessSources? {
    return state.value
}

private fun getItsaStatusResult(state: State<Result<IndividualItsaStatus>>): Result<IndividualItsaStatus> {
    return state.value
}

private fun getStatusText(state: State<String?>): String? {
    return state.value
}

private fun getBusinessDetail(state: MutableState<BusinessDetail?>): BusinessDetail? {
    return state.value
}

private fun setBusinessDetail(state: MutableState<BusinessDetail?>, detail: BusinessDetail?) {
    state.value = detail
}

private fun isActionPending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setActionPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads intValue rather than value, so the count is not boxed.
 */
private fun getCounterValue(state: MutableIntState): Int {
    return state.intValue
}

private fun setCounterValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getLabelText(state: MutableState<String?>): String? {
    return state.value
}

private fun setLabelText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun noOp() {
}

private fun openMenu(state: MutableState<Boolean>) {
    setMenuExpanded(state, true)
}

private fun closeMenu(state: MutableState<Boolean>) {
    setMenuExpanded(state, false)
}

/**
 * Collapses the menu before running the action, so the menu is already shut when the action
 * starts, and stays shut even if the action throws.
 */
private fun closeMenuAndSelectBusiness(menuState: MutableState<Boolean>, block: () -> Unit) {
    setMenuExpanded(menuState, false)
    block()
}

/**
 * Same order as the other menu handlers: collapse first, then run the action.
 */
private fun closeMenuAndSubmit(menuState: MutableState<Boolean>, block: () -> Unit) {
    setMenuExpanded(menuState, false)
    block()
}

private fun closeMenuAndAddDocument(menuState: MutableState<Boolean>, block: () -> Unit) {
    setMenuExpanded(menuState, false)
    block()
}

private fun closeMenuAndAddInvoice(menuState: MutableState<Boolean>, block: () -> Unit) {
    setMenuExpanded(menuState, false)
    block()
}

/**
 * Builds the items of the tab dropdown menu. "Select Business" is conditional, but the other three
 * items always appear. Every item collapses the menu through menuState before it runs its
 * callback.
 */
@Composable
private fun Column(account: ActiveAccount?, onSelectBusiness: () -> Unit, onSubmitToHmrc: () -> Unit, onAddDocument: () -> Unit, onAddInvoice: () -> Unit, menuState: MutableState<Boolean>, modifier: ColumnScope) {
    // Only show Select Business when the account has a non-blank business id
    if (account?.businessId?.isNotBlank() == true) {
        // A null account, a null business id, or an id that is empty or only whitespace all hide
        // this item, since isNotBlank is false for each.
        DropdownMenuItem(
    text = { Text("Select Business", style = MaterialTheme.typography.labelSmall) },
            onClick = { closeMenuAndSelectBusiness(menuState, onSelectBusiness) }
        )
    }
    // Shown whatever the account state, including when no account is active.
    DropdownMenuItem(
        text = { Text("⤴️Submit to HMRC", style = MaterialTheme.typography.labelSmall) },
            onClick = { closeMenuAndSubmit(menuState, onSubmitToHmrc) }
        )
    DropdownMenuItem(
        text = { Text("➕Add Document", style = MaterialTheme.typography.labelSmall) },
            onClick = { closeMenuAndAddDocument(menuState, onAddDocument) }
        )
    DropdownMenuItem(
        text = { Text("➕Add and Invoice", style = MaterialTheme.typography.labelSmall) },
            onClick = { closeMenuAndAddInvoice(menuState, onAddInvoice) }
        )
}

/**
 * The value tracks the dropdown: openMenu sets it true, and every item click sets it false.
 */
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
