package unnamed

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.NiReturnsState

private fun dismissPropertyPeriod(viewModel: ForeignPropertyViewModel) {
    // The pending submission is cleared first, so the state published next no longer holds it.
    viewModel.setPendingSubmission(null)
    viewModel.publishCurrentState()
}

private fun confirmPropertyPeriod(confirmed: MutableState<Boolean>) {
    // This only ever sets true. No helper here resets the confirmation.
    setPeriodConfirmed(confirmed, true)
}

private fun submitPropertyPeriod(
    uiState: ForeignPropertyViewModel,
    pending: PendingSubmission,
    submitting: MutableState<Boolean>,
    period: PropertyPeriod
) {
    // The flag is raised before the request call, so it is already set if the call throws or
    // triggers recomposition.
    setPeriodSubmitting(submitting, true)
    // Both keys come from the pending submission, not from the period being sent.
    uiState.putUKPPeriodSubmission(pending.businessId, pending.periodKey, period)
}

private fun dismissForeignPropertyPeriod(viewModel: ForeignPropertyViewModel) {
    viewModel.setPendingSubmission(null)
    viewModel.publishCurrentState()
}

private fun confirmForeignPropertyPeriod(confirmed: MutableState<Boolean>) {
    setPeriodConfirmed(confirmed, true)
}

private fun submitForeignPeriod(
    uiState: ForeignPropertyViewModel,
    pending: PendingSubmission,
    submitting: MutableState<Boolean>,
    period: ForeignPropertyPeriod
) {
    // The same order as the UK property submit: the flag is set first, then the request is made
    // with the pending submission's keys.
    setPeriodSubmitting(submitting, true)
    uiState.submitForeignPropertyPeriod(pending.businessId, pending.periodKey, period)
}

/**
 * Same two steps as the period dismiss helpers: the pending submission is cleared before
 * publishing, so the published state no longer carries it.
 */
private fun dismissPendingSubmission(viewModel: ForeignPropertyViewModel) {
    viewModel.setPendingSubmission(null)
    viewModel.publishCurrentState()
}

/**
 * Reading .value inside a composable registers the read, so the caller recomposes when the state
 * changes. The same holds for every reader below.
 */
private fun isPeriodConfirmed(state: MutableState<Boolean>): Boolean = state.value

private fun setPeriodConfirmed(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun isPeriodSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setPeriodSubmitting(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

/**
 * The whole map is returned, keyed by String. It may be empty, and callers must handle a missing
 * key.
 */
private fun selfEmploymentPeriods(state: State<Map<String, SelfEmploymentPeriod>>): Map<String, SelfEmploymentPeriod> = state.value

private fun selfEmploymentPeriod(state: State<SelfEmploymentPeriod>): SelfEmploymentPeriod = state.value

private fun selectedSelfEmploymentPeriod(state: MutableState<SelfEmploymentPeriod>): SelfEmploymentPeriod = state.value

private fun setSelectedSelfEmploymentPeriod(state: MutableState<SelfEmploymentPeriod>, newValue: SelfEmploymentPeriod) {
    state.value = newValue
}

private fun propertyPeriods(state: State<Map<String, PropertyPeriod>>): Map<String, PropertyPeriod> = state.value

private fun propertyPeriod(state: State<PropertyPeriod>): PropertyPeriod = state.value

private fun selectedPropertyPeriod(state: MutableState<PropertyPeriod>): PropertyPeriod = state.value

private fun setSelectedPropertyPeriod(state: MutableState<PropertyPeriod>, newValue: PropertyPeriod) {
    state.value = newValue
}

private fun foreignPropertyPeriods(state: State<Map<String, ForeignPropertyPeriod>>): Map<String, ForeignPropertyPeriod> = state.value

private fun foreignPropertyPeriod(state: State<ForeignPropertyPeriod>): ForeignPropertyPeriod = state.value

private fun niReturnsState(state: State<NiReturnsState>): NiReturnsState = state.value

private fun selectedForeignPropertyPeriod(state: MutableState<ForeignPropertyPeriod>): ForeignPropertyPeriod = state.value

private fun setSelectedForeignPropertyPeriod(state: MutableState<ForeignPropertyPeriod>, newValue: ForeignPropertyPeriod) {
    state.value = newValue
}

private fun closeSelectionDialog(dialogShown: MutableState<Boolean>) {
    setSelectionDialogShown(dialogShown, false)
}

private fun onAccountSelected(uiState: ForeignPropertyViewModel, accountId: String) {
    uiState.sessionManager.selectAccount(accountId)
}

private fun onSelectionMade(
    uiState: ForeignPropertyViewModel,
    dialogShown: MutableState<Boolean>,
    value: String
) {
    // The preference is saved before the dialog closes. If saving throws, the dialog stays shown.
    uiState.savePreference(value)
    setSelectionDialogShown(dialogShown, false)
}

private fun onAccountSettingsChanged(
    uiState: ForeignPropertyViewModel,
    settings: AccountSettings
) {
    uiState.sessionManager.updateAccountSettings(settings)
}

private fun onAccountsImported(scope: CoroutineScope, viewModel: ForeignPropertyViewModel, accounts: List<AccountSettings>) {
    // Returns at once and the save runs in the caller's scope. Cancelling that scope cancels a
    // save still in progress.
    scope.launch {
        viewModel.saveAccounts(accounts)
    }
}

private fun refreshSession(uiState: ForeignPropertyViewModel) {
    uiState.sessionManager.refresh()
}

private fun connectSession(
    uiState: ForeignPropertyViewModel,
    flag: Boolean
) {
    // The preference is overwritten before connect runs, so it is already replaced even if connect
    // throws.
    uiState.savePreference("")
    uiState.sessionManager.connect(flag)
}

private fun disconnectSession(uiState: ForeignPropertyViewModel) {
    // The same order as connecting: the preference is overwritten before disconnect, so a failing
    // disconnect still leaves it replaced.
    uiState.savePreference("")
    uiState.sessionManager.disconnect()
}

private fun closeInputDialog(dialogShown: MutableState<Boolean>) {
    setInputDialogShown(dialogShown, false)
}

private fun dismissSourceDataError(viewModel: ForeignPropertyViewModel) {
    // The error is cleared before the pending submission. Unlike the dismiss helpers, nothing is
    // published afterwards.
    viewModel.clearSourceDataError()
    viewModel.setPendingSubmission(null)
}

@Composable
private fun OkButton(onClick: () -> Unit) {
    Button(onClick = onClick) {
        Text("OK")
    }
}

@Composable
private fun WhiteTitle(error: ForeignPropertyViewModel.SourceDataError) {
    Text(text = error.title)
}

@Composable
private fun WhiteSubTitle(error: ForeignPropertyViewModel.SourceDataError) {
    // Uses message2, not the title, so the two composables never repeat the same text.
    Text(text = error.message2)
}

private fun closeObligationDialog(dialogShown: MutableState<Boolean>) {
    setObligationDialogShown(dialogShown, false)
}

private fun clearInputText(text: MutableState<String>) {
    setInputText(text, "")
}

private fun onResetSession(uiState: ForeignPropertyViewModel) {
    uiState.resetSession()
}

private fun clearActivityItem(state: MutableState<ActivityItem?>) {
    // Uses null, which the nullable state type permits, rather than a placeholder item.
    setActivityItem(state, null)
}

private fun pendingSubmission(state: State<PendingSubmission?>): PendingSubmission? = state.value

private fun statusText(state: State<String>): String = state.value

private fun submissionState(state: State<SubmissionState>): SubmissionState = state.value

private fun appSettings(state: State<AppSettings>): AppSettings = state.value

private fun activeAccount(state: State<ActiveAccount>): ActiveAccount = state.value

private fun accountSettingsList(state: State<List<AccountSettings>>): List<AccountSettings> = state.value

private fun businessProcessData(state: MutableState<BusinessProcessData>): BusinessProcessData = state.value

private fun setBusinessProcessData(state: MutableState<BusinessProcessData>, newValue: BusinessProcessData) {
    state.value = newValue
}

private fun businessSummary(state: MutableState<BusinessSummary>): BusinessSummary = state.value

private fun setBusinessSummary(state: MutableState<BusinessSummary>, newValue: BusinessSummary) {
    state.value = newValue
}

private fun incomeSourceType(state: MutableState<IncomeSourceType>): IncomeSourceType = state.value

private fun setIncomeSourceType(state: MutableState<IncomeSourceType>, newValue: IncomeSourceType) {
    state.value = newValue
}

private fun isObligationDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setObligationDialogShown(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun obligation(state: MutableState<FinalDeclarationObligations.Obligation>): FinalDeclarationObligations.Obligation = state.value

private fun setObligation(state: MutableState<FinalDeclarationObligations.Obligation>, finalDeclaration: FinalDeclarationObligations.Obligation) {
    state.value = finalDeclaration
}

private fun isInputDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setInputDialogShown(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun inputText(state: MutableState<String>): String = state.value

private fun setInputText(state: MutableState<String>, newValue: String) {
    state.value = newValue
}

private fun sourceDataError(state: State<ForeignPropertyViewModel.SourceDataError>): ForeignPropertyViewModel.SourceDataError = state.value

private fun isSelectionDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectionDialogShown(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun activityItem(state: MutableState<ActivityItem?>): ActivityItem? = state.value

private fun setActivityItem(state: MutableState<ActivityItem?>, newValue: ActivityItem?) {
    state.value = newValue
}
