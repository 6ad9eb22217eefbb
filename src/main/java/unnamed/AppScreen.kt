/*
 * Builds the app's main screen in Compose. AppScreen collects the view model's flows into Compose
 * state, holds the screen's own flags and selections, and hands all of it to AppScreenContent.
 * AppScreenContent always shows the tabs panel, then adds whichever entry, summary, submission or
 * period screens and dialogs the current state selects. User actions come back through lambdas to
 * small private helpers, which either write a MutableState or forward the call to the view model,
 * often followed by publishCurrentState. Each editing screen uses the same three remembered
 * values: an editing flag, a saving flag, and a draft that copies the prefill flow while editing
 * is true and saving is false.
 */
package unnamed

import java.awt.image.BufferedImage
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations.Obligation
import uk.co.norviria.pcitsabridge.data.NiReturnsState

/**
 * Draws the screen from state that AppScreen owns and passes in; it only remembers its own
 * editing, saving and draft values for each branch. Blocks are composed in a fixed order: tabs,
 * entry screen, summary screen, submission screen, period screen, accounts dialog, declaration
 * dialog, error alert, menu, banner, alert messages and activity overlay. Several of these can be
 * composed at the same time, because each checks its own state.
 */
@Composable
fun AppScreenContent(
    viewModel: ForeignPropertyViewModel,
    finalDeclarationOpen: MutableState<Boolean>,
    alertMessages: SnapshotStateSet<ActivityItem>,
    menuOpen: MutableState<Boolean>,
    searchText: MutableState<String>,
    businessSummaryState: MutableState<BusinessSummary?>,
    submissionTypeState: MutableState<IncomeSourceType?>,
    accountsDialogOpen: MutableState<Boolean>,
    businessProcessState: MutableState<BusinessProcessData?>,
    obligationState: MutableState<Obligation?>,
    ninoState: State<String>,
    onPrint: (List<BufferedImage>) -> Unit,
    activeAccount: State<ActiveAccount?>,
    submissionProgress: State<SubmissionState>,
    currentAccount: State<AppSettings>,
    accountNames: State<List<AccountSettings>>,
    sourceDataError: State<ForeignPropertyViewModel.SourceDataError?>,
    activityItemState: MutableState<ActivityItem?>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Each lambda wraps one helper below, and the panel only reports events. For example,
        // choosing an obligation sets both the obligation and the declaration flag, and choosing
        // an income source stores the calculation summary in the view model before it sets the
        // local type.
        TabsPanel(
            viewModel,
            { openMenu(menuOpen) },
            { setText(searchText, it) },
            { setSelectionDialogShown(accountsDialogOpen, true) },
            { emitIeReturnData(viewModel, it) },
            { setProcessData(businessProcessState, it) },
            { triggerAdjustableSummary(viewModel, it) },
            { setBusinessSummaryState(businessSummaryState, it) },
            { type, option -> onIncomeSourceSelected(viewModel, submissionTypeState, type, option) },
            { applyObligation(obligationState, finalDeclarationOpen, it) },
        )
    }

    // The entry screen shows only while a business process is chosen. Its type comes from the
    // summary's typeOfBusiness string through findByValue, and a value with no branch falls to the
    // placeholder text.
    val businessProcess = businessProcessState.value
    if (businessProcess != null) {
        // onRefresh and onClear are built here once and shared by all three branches. onRefresh
        // reads the NI value through ninoState when it is clicked, not when the lambda is built.
        val onRefresh = { deleteAnnualAllowAndAdjust(viewModel, businessProcess, ninoState) }
        val onClear = { clearProcessData(viewModel, businessProcessState) }
        when (IncomeSourceType.findByValue(businessProcess.businessSummary.typeOfBusiness)) {
            IncomeSourceType.SelfEmployment -> {
                val savedState = viewModel.selfEmploymentEntry.collectAsState()
                val prefillState = viewModel.selfEmploymentEntryPrefill.collectAsState()
                val draft = remember { mutableStateOf<AdjustmentsState?>(null) }
                val saving = remember { mutableStateOf(false) }
                // editing starts as true only when no saved entry exists at first composition.
                // remember ignores later changes to savedState, so a saved entry that arrives
                // later does not end editing.
                val editing = remember { mutableStateOf(savedState.value == null) }
                // While editing (and not saving) the draft follows the prefilled values.
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                // The request callback sets editing to true, so the next recomposition copies the
                // prefill into the draft. Submitting sets saving to true, which keeps the draft at
                // its last value while the view model works.
                SelfEmploymentEntryScreen(
                    businessProcess,
                    viewModel.isBusy,
                    activeAccount.value?.isAgent ?: false,
                    savedState.value,
                    draft.value,
                    submissionProgress.value,
                    onPrint,
                    { requestSeAnnual(editing) },
                    onRefresh,
                    { submitSeAnnual(viewModel, businessProcess, saving, ninoState, it) },
                    onClear,
                )
            }
            // Follows the same pattern as self-employment, with the UK property entry and prefill
            // flows and their own remembered draft.
            IncomeSourceType.UkProperty -> {
                val prefillState = viewModel.ukPropertyEntryPrefill.collectAsState()
                val savedState = viewModel.ukPropertyEntry.collectAsState()
                val draft = remember { mutableStateOf<UkPropertyAllowAndAdjust?>(null) }
                val saving = remember { mutableStateOf(false) }
                val editing = remember { mutableStateOf(savedState.value == null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                UkPropertyEntryScreen(
                    businessProcess,
                    viewModel.isBusy,
                    activeAccount.value?.isAgent ?: false,
                    savedState.value,
                    draft.value,
                    submissionProgress.value,
                    onPrint,
                    { requestUkpAnnual(editing) },
                    onRefresh,
                    { submitUkpAnnual(viewModel, businessProcess, saving, ninoState, it) },
                    onClear,
                )
            }
            // The foreign branch also collects niReturnsState. The screen gets an empty list when
            // that state or its foreignPropertyDetails is null.
            IncomeSourceType.ForeignProperty -> {
                val prefillState = viewModel.foreignPropertyEntryPrefill.collectAsState()
                val savedState = viewModel.foreignPropertyEntry.collectAsState()
                val niReturnsState = viewModel.niReturnsState.collectAsState()
                val draft = remember { mutableStateOf<ForeignPropertySubmission?>(null) }
                val saving = remember { mutableStateOf(false) }
                val editing = remember { mutableStateOf(savedState.value == null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                ForeignPropertyEntryScreen(
                    businessProcess,
                    viewModel.isBusy,
                    activeAccount.value?.isAgent ?: false,
                    savedState.value,
                    draft.value,
                    niReturnsState.value?.foreignPropertyDetails ?: emptyList(),
                    submissionProgress.value,
                    onPrint,
                    { requestForeignAnnual(editing) },
                    onRefresh,
                    { submitForeignAnnual(viewModel, businessProcess, saving, ninoState, it) },
                    onClear,
                )
            }
            else -> {
                // Any other business type shows only this text. The dialogs, menu, banner and
                // overlay below are still composed.
                Text("Not yet implemented!")
            }
        }
    }

    // The summary screen needs both a chosen summary and an active account. With no account,
    // nothing is shown even if a summary is set.
    val summary = businessSummaryState.value
    if (summary != null) {
        val account = activeAccount.value
        if (account != null) {
            val adjustmentsState = viewModel.lossesAndClaimsByBusiness.collectAsState()
            val prefillState = viewModel.lossesAndClaimsPrefill.collectAsState()
            // The saved losses and claims are looked up by this summary's businessId. The value is
            // null when the map itself is null or has no entry for that id.
            val saved = adjustmentsState.value?.get(summary.businessId)
            val draft = remember { mutableStateOf<LossesAndClaims?>(null) }
            val saving = remember { mutableStateOf(false) }
            // editing starts as true when nothing is saved for this business at first composition.
            // It keeps that start value for as long as this block stays composed.
            val editing = remember { mutableStateOf(saved == null) }
            if (editing.value && !saving.value) {
                draft.value = prefillState.value
            }
            // Unlike the other screens, saving also clears the draft. The prefill copy above is
            // skipped while saving, so a true saving flag always leaves the screen with a null
            // draft.
            if (saving.value) {
                draft.value = null
            }
            // The tax year comes from the active account, not from the summary. The account is
            // also what deleteLossesAndClaims and postLossesAndClaims use for the account id.
            BusinessSummaryScreen(
                summary,
                account.taxYear,
                viewModel.isBusy,
                activeAccount.value?.isAgent ?: false,
                saved,
                draft.value,
                submissionProgress.value,
                onPrint,
                { requestLosses(editing) },
                { deleteLossesAndClaims(viewModel, summary, account, ninoState) },
                { postLossesAndClaims(viewModel, summary, account, saving, ninoState, it) },
                { clearSummary(viewModel, businessSummaryState) },
            )
        }
    }

    // The submission screens share one saving flag and one editing flag across all three types,
    // both remembered outside the when. editing starts as false here, so each draft stays null
    // until the request or reset callback sets editing to true.
    val submissionType = submissionTypeState.value
    if (submissionType != null) {
        val saving = remember { mutableStateOf(false) }
        val editing = remember { mutableStateOf(false) }
        // onClose clears the chosen type, sets the busy state to null and republishes. onReset
        // sets the busy state to true and then starts editing.
        val onClose = { clearIncomeSourceAndNotify(viewModel, submissionTypeState) }
        val onReset = { notifyAndRequestAdjustments(viewModel, editing) }
        when (submissionType) {
            IncomeSourceType.SelfEmployment -> {
                val currentState = viewModel.selfEmploymentSubmission.collectAsState()
                val prefillState = viewModel.selfEmploymentSubmissionPrefill.collectAsState()
                val draft = remember { mutableStateOf<SelfEmploymentAdjustments?>(null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                // The submit lambda passes currentState itself, not its value, so
                // forwardSeAdjustments reads the record when the user submits.
                SelfEmploymentSubmissionScreen(
                    currentState.value,
                    viewModel.isBusy,
                    activeAccount.value?.isAgent ?: false,
                    draft.value,
                    submissionProgress.value,
                    onPrint,
                    { requestSeAdjustments(editing) },
                    onReset,
                    { forwardSeAdjustments(currentState, viewModel, it) },
                    onClose,
                )
            }
            IncomeSourceType.UkProperty -> {
                val currentState = viewModel.ukPropertySubmission.collectAsState()
                val prefillState = viewModel.ukPropertySubmissionPrefill.collectAsState()
                val draft = remember { mutableStateOf<UkPropertyAdjustments?>(null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                UkPropertySubmissionScreen(
                    currentState.value,
                    viewModel.isBusy,
                    activeAccount.value?.isAgent ?: false,
                    draft.value,
                    submissionProgress.value,
                    onPrint,
                    { requestUkpAdjustments(editing) },
                    onReset,
                    { forwardUkpbAdjustments(currentState, viewModel, it) },
                    onClose,
                )
            }
            IncomeSourceType.ForeignProperty -> {
                val currentState = viewModel.foreignPropertySubmission.collectAsState()
                val prefillState = viewModel.foreignPropertySubmissionPrefill.collectAsState()
                val draft = remember { mutableStateOf<Adjustments?>(null) }
                // The foreign prefill is copied only when it is not null. A null prefill therefore
                // keeps the previous draft, where the self-employment and UK branches would set
                // the draft to null.
                val prefill = prefillState.value
                if (prefill != null) {
                    if (editing.value && !saving.value) {
                        draft.value = prefill
                    }
                }
                ForeignPropertySubmissionScreen(
                    currentState.value,
                    viewModel.isBusy,
                    activeAccount.value?.isAgent ?: false,
                    draft.value,
                    submissionProgress.value,
                    onPrint,
                    { requestForeignAdjustments(editing) },
                    onReset,
                    { forwardFpbAdjustments(currentState, viewModel, it) },
                    onClose,
                )
            }
        }
    }

    // The period screens are driven by the view model's periodSelection flow, not by local state.
    // Dismissing goes through the view model's pending submission and publishCurrentState.
    val selection = viewModel.periodSelection.collectAsState().value
    if (selection != null) {
        // editing starts from whether the period is open. Because it is remembered without a key,
        // it keeps the value it had when this block entered composition, even when a later
        // selection differs.
        val editing = remember { mutableStateOf(selection.ieReturn.isOpen) }
        val saving = remember { mutableStateOf(false) }
        when (IncomeSourceType.findByValue(selection.businessSummary.typeOfBusiness)) {
            IncomeSourceType.SelfEmployment -> {
                val periodsState = viewModel.selfEmploymentPeriods.collectAsState()
                // An open period has no saved value. A closed one looks up the saved period by the
                // selection's businessId and is null when the map or the entry is missing.
                val saved = if (selection.ieReturn.isOpen) null else periodsState.value?.get(selection.businessSummary.businessId)
                val prefillState = viewModel.selfEmploymentPeriodPrefill.collectAsState()
                val draft = remember { mutableStateOf<SelfEmploymentPeriod?>(null) }
                // A closed period without submitted data shows no period screen; the dialogs, menu,
                // banner, selection bar and overlay below are still composed.
                if (selection.ieReturn.isOpen || saved != null) {
                    if (editing.value && !saving.value) {
                        draft.value = prefillState.value
                    }
                    // The self-employment submit passes the selection to emitPeriodSubmission,
                    // which takes the NI number from the selection rather than from ninoState.
                    SelfEmploymentPeriodScreen(
                        selection,
                        viewModel.isBusy,
                        activeAccount.value?.isAgent ?: false,
                        saved,
                        draft.value,
                        submissionProgress.value,
                        onPrint,
                        { confirmPropertyPeriod(editing) },
                        { emitPeriodSubmission(viewModel, selection, saving, it) },
                        { dismissPropertyPeriod(viewModel) },
                    )
                }
            }
            IncomeSourceType.UkProperty -> {
                val periodsState = viewModel.ukPropertyPeriods.collectAsState()
                // Takes the first value in the map, not an entry keyed by this business. With an
                // empty or null map, a closed period shows no period screen.
                val saved = if (selection.ieReturn.isOpen) null else periodsState.value?.values?.firstOrNull()
                val prefillState = viewModel.ukPropertyPeriodPrefill.collectAsState()
                if (selection.ieReturn.isOpen || saved != null) {
                    // Here the draft is remembered inside the if, so when the condition turns
                    // false and back to true, the draft starts again as null. In the
                    // self-employment branch it is remembered outside the if and survives that
                    // change.
                    val draft = remember { mutableStateOf<PropertyPeriod?>(null) }
                    if (editing.value && !saving.value) {
                        draft.value = prefillState.value
                    }
                    // The submit callback reads the view model's pendingSubmission when it runs
                    // and requires it to be set then. Its businessId and periodKey key the call,
                    // not the selection's.
                    UkPropertyPeriodScreen(
                        selection,
                        viewModel.isBusy,
                        activeAccount.value?.isAgent ?: false,
                        saved,
                        draft.value,
                        submissionProgress.value,
                        onPrint,
                        { confirmPropertyPeriod(editing) },
                        { submitPropertyPeriod(viewModel, viewModel.pendingSubmission.value!!, saving, it) },
                        { dismissPropertyPeriod(viewModel) },
                    )
                }
            }
            IncomeSourceType.ForeignProperty -> {
                val periodsState = viewModel.foreignPropertyPeriods.collectAsState()
                val prefillState = viewModel.foreignPropertyPeriodPrefill.collectAsState()
                val saved = if (selection.ieReturn.isOpen) null else periodsState.value?.values?.firstOrNull()
                if (selection.ieReturn.isOpen || saved != null) {
                    // niReturnsState is collected only while the foreign period screen is shown.
                    // Its details list defaults to empty, as it does in the foreign entry branch.
                    val niReturnsState = viewModel.niReturnsState.collectAsState()
                    val draft = remember { mutableStateOf<ForeignPropertyPeriod?>(null) }
                    if (editing.value && !saving.value) {
                        draft.value = prefillState.value
                    }
                    ForeignPropertyPeriodScreen(
                        selection,
                        viewModel.isBusy,
                        activeAccount.value?.isAgent ?: false,
                        saved,
                        draft.value,
                        niReturnsState.value?.foreignPropertyDetails ?: emptyList(),
                        submissionProgress.value,
                        onPrint,
                        { confirmForeignPropertyPeriod(editing) },
                        { submitForeignPeriod(viewModel, viewModel.pendingSubmission.value!!, saving, it) },
                        { dismissForeignPropertyPeriod(viewModel) },
                    )
                }
            }
            else -> {
                // Unknown business types show only this text. The other blocks below still compose
                // as usual.
                Text("Not yet implemented!")
            }
        }
    }

    // Opens by itself while no account is selected.
    if (accountsDialogOpen.value || activeAccount.value == null) {
        // The coroutine scope belongs to this dialog's composition. When the dialog leaves
        // composition the scope is cancelled, and so is any accounts import it launched.
        val scope = rememberCoroutineScope()
        // The callbacks are positional. onAccountSettingsChanged fills both the second and the
        // fourth callback slot, and the two test-account actions call the view model directly
        // without a helper.
        AccountsDialog(
            currentAccount.value.activeAccountName,
            accountNames.value.map { it.name },
            viewModel.isBusy,
            { closeSelectionDialog(accountsDialogOpen) },
            { onAccountSettingsChanged(viewModel, it) },
            { onAccountSelected(viewModel, it) },
            { onAccountSettingsChanged(viewModel, it) },
            { onAccountsImported(scope, viewModel, it) },
            { removeAccount(viewModel, it) },
            { setTestMode(viewModel, it) },
            { refreshSession(viewModel) },
            currentAccount.value.isTestMode,
            { viewModel.createTestIndividual(it) },
            { viewModel.createTestAgent() },
        )
    }

    val obligation = obligationState.value
    val taxpayerId = activeAccount.value?.taxpayerId
    // The declaration dialog needs the flag, an obligation and a taxpayer id. The taxpayer id only
    // decides whether the dialog shows and is not passed to it.
    if (finalDeclarationOpen.value && obligation != null && taxpayerId != null) {
        FinalReturnTabsDialog(viewModel, obligation, { closeObligationDialog(finalDeclarationOpen) })
    }

    // The error alert shows while the view model reports a source data error. Both the OK button
    // and dismissing outside the dialog call the same dismissSourceDataError.
    val error = sourceDataError.value
    if (error != null) {
        val onDismiss = { dismissSourceDataError(viewModel) }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { OkButton(onDismiss) },
            title = { WhiteTitle(error) },
            text = { WhiteSubTitle(error) },
        )
    }

    // The menu dialog closes through closeInputDialog, which writes false to the same menuOpen
    // state that openMenu set to true.
    if (menuOpen.value) {
        Box {
            SelectDataDialog(viewModel, { closeInputDialog(menuOpen) })
        }
    }

    // The banner uses isNotBlank, so whitespace-only text also hides it. clearInputText sets the
    // text to an empty string.
    if (searchText.value.isNotBlank()) {
        Box {
            MessageBanner(viewModel, searchText.value, { clearInputText(searchText) })
        }
    }

    // The alerts show while the shared set is not empty. Dismissal goes to the view model's
    // clearAlerts, and this code never removes items from the set itself.
    if (alertMessages.isNotEmpty()) {
        DisplayAlertMessages(alertMessages, { viewModel.clearAlerts() })
    }

    // The overlay is always composed and gets the item even when it is null. Clearing sets the
    // same state that AppScreen's collector and LocalAlertMessage also write.
    ActivityItemOverlay(activityItemState.value, { clearActivityItem(activityItemState) })
}

// Top-level screen: collects the app model's flows into state, keeps the screen's local flags and
// selections, starts the effects for the busy flag and the activity items, and shows the content
// with the current alert message provided to it.
@Composable
internal fun AppScreen(appModel: ForeignPropertyViewModel) {
    // The view model's alert set is passed on as the same object, so the content sees each change
    // made to it elsewhere.
    val pendingItems = appModel.alerts
    val titleState = appModel.activeNino.collectAsState()
    // The initial Pending value, built from isTestMode, is used only until submissionUpdates first
    // emits.
    val submissionProgress = appModel.submissionUpdates.collectAsState(initial = SubmissionState.Pending(appModel.isTestMode()))
    val accounts = appModel.sessionManager.settingsRepository.accounts.collectAsState()
    val activeAccount = appModel.clientSelection.collectAsState()
    val appSettings = appModel.sessionManager.settingsRepository.appSettings.collectAsState()
    // businessProcess is not keyed, so it keeps its value across title and account changes, unlike
    // the keyed states below.
    val businessProcess = remember { mutableStateOf<BusinessProcessData?>(null) }
    
    val activeBusinessTitle = titleState.value
    // Keyed on the business title, so a title change resets the summary, submissionType, menu flag and
    // search text to their initial values, while the businessProcess and obligation keep theirs.
    val businessSummary = remember(key1 = activeBusinessTitle) { mutableStateOf<BusinessSummary?>(value = null) }
    val submissionType = remember(key1 = activeBusinessTitle) { mutableStateOf<IncomeSourceType?>(value = null) }
    val menuOpen = remember(key1 = activeBusinessTitle) { mutableStateOf(value = false) }
    val activeObligation = remember { mutableStateOf<Obligation?>(value = null) }
    val clientDisplayName = activeAccount.value?.displayName
    // Keyed on the active account's display name, so switching accounts (including to or from
    // none) clears the declaration flag.
    val finalDeclarationOpen = remember(key1 = clientDisplayName) { mutableStateOf(value = false) }
    val searchText = remember(key1 = activeBusinessTitle) { mutableStateOf(value = "") }
    // sourceError starts as null, so no error alert is shown before the flow emits.
    val sourceError = appModel.sourceError.collectAsState(initial = null)

    // The accounts dialog flag and the activity item are unkeyed and survive title and account
    // changes.
    val accountsDialogOpen = remember { mutableStateOf(false) }
    val activityItem = remember { mutableStateOf<ActivityItem?>(value = null) }

    val accountsDialogShown = accountsDialogOpen.value
    // The effect restarts each time the dialog flag changes and writes the flag to preferences as
    // the busy value. On first composition it runs once with the starting value, false.
    LaunchedEffect(key1 = accountsDialogShown) {
        appModel.preferences.setBusy(accountsDialogOpen.value)
    }
    // Keyed on Unit, the collector runs for as long as AppScreen stays composed. Each new item
    // replaces the previous one, so only the latest item is held.
    LaunchedEffect(key1 = Unit) {
        appModel.sessionManager.activityItems.collect { activityItem.value = it }
    }
    // LocalAlertMessage carries the same activity item and a lambda that clears it, and the same
    // state also goes in as activityItemState. Both paths clear one shared value.
    CompositionLocalProvider(
        LocalAlertMessage provides
                AlertMessageState(
                    activityItem.value,
                    { activityItem.value = null }
                )
    ) {
        // All arguments are named, so their order here does not have to match the parameter list.
        // ninoState is the collected activeNino state, and the helpers read it through
        // getStringValue.
        AppScreenContent(
            viewModel = appModel,
            finalDeclarationOpen = finalDeclarationOpen,
            alertMessages = pendingItems,
            menuOpen = menuOpen,
            searchText = searchText,
            businessSummaryState = businessSummary,
            submissionTypeState = submissionType,
            accountsDialogOpen = accountsDialogOpen,
            businessProcessState = businessProcess,
            obligationState = activeObligation,
            ninoState = titleState,
            onPrint = { errors -> appModel.printPages(pages = errors) },
            activeAccount = activeAccount,
            submissionProgress = submissionProgress,
            currentAccount = appSettings,
            accountNames = accounts,
            sourceDataError = sourceError,
            activityItemState = activityItem
        )
    }
}

// The top-level screen helpers: they set and read UI state and forward user actions to the
// view model.
private fun reportError(
    viewModel: ForeignPropertyViewModel,
    error: Throwable
) {
    // PrintHelper.describeError turns the throwable into the text that showError displays.
    viewModel.showError(PrintHelper.describeError(error))
}

private fun printPages(
    viewModel: ForeignPropertyViewModel,
    pages: List<BufferedImage>
) {
    // The pages go to the print dialog; each failure to print goes through reportError, so the view
    // model gets one message per error.
    PrintHelper.printImages(pages) { throwable ->
        reportError(viewModel, throwable)
    }
}

// Additional setter/getter wrappers for view state flags and values used elsewhere in the screen.

private fun enableSave(state: MutableState<Boolean>) {
    // Writes true to the given flag through setSaveEnabled.
    setSaveEnabled(state, true)
}

// Sets the search field text.
private fun setText(state: MutableState<String>, text: String) {
    setSearchText(state, text)
}

private fun openMenu(state: MutableState<Boolean>) {
    // Opens the menu. Closing it is done by closeInputDialog on the same state, not by a matching
    // closeMenu helper.
    setMenuOpen(state, true)
}

private fun emitIeReturnData(viewModel: ForeignPropertyViewModel, ieReturnData: IEReturnProcessData) {
    // Hands the chosen IE return data straight to the view model, with no local state change.
    viewModel.setIeReturnData(ieReturnData)
}

private fun setProcessData(state: MutableState<BusinessProcessData?>, processData: BusinessProcessData) {
    // Setting a non-null value makes the entry screen block appear on the next recomposition, and
    // clearProcessData removes it again.
    setProcessDataState(state, processData)
}

private fun triggerAdjustableSummary(viewModel: ForeignPropertyViewModel, processData: BusinessProcessData) {
    // Passes the process data to the view model's triggerAdjustableSummary unchanged.
    viewModel.triggerAdjustableSummary(processData)
}

/**
 * Works on a nullable state. The overload for non-null states below needs its own JvmName.
 */
private fun setBusinessSummary(state: MutableState<BusinessSummary?>, summary: BusinessSummary) {
    setBusinessSummaryState(state, summary)
}

private fun onIncomeSourceSelected(
    viewModel: ForeignPropertyViewModel,
    state: MutableState<IncomeSourceType?>,
    sourceType: IncomeSourceType,
    calculationSummary: BusinessSources.CalculationSummary?
) {
    // The view model gets the calculation summary, which may be null, before the local type is
    // set. A submission screen triggered by the type therefore finds the summary already stored.
    viewModel.setCalculationSummary(calculationSummary)
    setIncomeSourceTypeState(state, sourceType)
}

private fun applyObligation(
    state: MutableState<FinalDeclarationObligations.Obligation?>,
    dialogShown: MutableState<Boolean>,
    obligation: FinalDeclarationObligations.Obligation
) {
    setObligationState(state, obligation)
    // Choosing an obligation also sets the declaration flag to true. Both states change
    // together.
    setFinalDeclarationOpen(dialogShown, true)
}

private fun deleteAnnualAllowAndAdjust(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData,
    ninoState: State<String>
) {
    // The NI number is read when this runs, not when the helper was created. Tax year and
    // business summary both come from the same processData.
    viewModel.deleteAnnualAllowAndAdjust(
        getStringValue(ninoState),
        processData.taxYear,
        processData.businessSummary
    )
}

private fun clearProcessData(viewModel: ForeignPropertyViewModel, state: MutableState<BusinessProcessData?>) {
    // Clearing the local process data first removes the entry screen. publishCurrentState then
    // asks the view model to emit its current state again.
    setProcessDataState(state, null)
    viewModel.publishCurrentState()
}

private fun requestSeAnnual(state: MutableState<Boolean>) {
    // This state is the entry screen's editing flag. Setting it to true makes the draft copy the
    // prefill from the next recomposition.
    setSeAnnualRequested(state, true)
}

private fun submitSeAnnual(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData?,
    flagState: MutableState<Boolean>,
    ninoState: State<String>,
    otherAdjustments: AdjustmentsState
) {
    // The saving flag is set before the call, so the draft stops copying the prefill even if the
    // view model updates the prefill while submitting.
    setSeAnnualSubmitting(flagState, true)
    viewModel.putSEAnnualSubmission(
        getStringValue(ninoState),
        processData,
        otherAdjustments
    )
}

private fun requestUkpAnnual(state: MutableState<Boolean>) {
    setUkpAnnualRequested(state, true)
}

private fun submitUkpAnnual(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData?,
    flagState: MutableState<Boolean>,
    ninoState: State<String>,
    allowAndAdjust: UkPropertyAllowAndAdjust
) {
    // Follows the same order as submitSeAnnual: the saving flag first, then the view model call
    // with the NI number read now.
    setUkpAnnualSubmitting(flagState, true)
    viewModel.putUKPAnnualSubmission(
        getStringValue(ninoState),
        processData,
        allowAndAdjust
    )
}

// Helper accessors for additional state holders.
private fun readAdjustmentsState(state: State<AdjustmentsState?>): AdjustmentsState? {
    return state.value
}

/**
 * Has the same body as readAdjustmentsState and reads the current value of the state.
 */
private fun readAdjustmentsStateOther(state: State<AdjustmentsState?>): AdjustmentsState? {
    return state.value
}

private fun getAdjustmentsState(state: MutableState<AdjustmentsState?>): AdjustmentsState? {
    return state.value
}

private fun setAdjustmentsState(state: MutableState<AdjustmentsState?>, value: AdjustmentsState?) {
    state.value = value
}

private fun isSeAnnualSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * In the entry screen this is the saving flag. True stops the draft from copying the prefill.
 */
private fun setSeAnnualSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSeAnnualRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * In the entry screen this is the editing flag, which starts as true only when nothing was saved.
 */
private fun setSeAnnualRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUkPropertyAllowAndAdjust(state: State<UkPropertyAllowAndAdjust?>): UkPropertyAllowAndAdjust? {
    return state.value
}

private fun readUkPropertyAllowAndAdjustOther(state: State<UkPropertyAllowAndAdjust?>): UkPropertyAllowAndAdjust? {
    return state.value
}

private fun getUkPropertyAllowAndAdjust(state: MutableState<UkPropertyAllowAndAdjust?>): UkPropertyAllowAndAdjust? {
    return state.value
}

private fun setUkPropertyAllowAndAdjust(state: MutableState<UkPropertyAllowAndAdjust?>, value: UkPropertyAllowAndAdjust?) {
    state.value = value
}

private fun isUkpAnnualSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the UK entry saving flag. There is no helper in this file that sets it back to false.
 */
private fun setUkpAnnualSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUkpAnnualRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the UK entry editing flag, which requestUkpAnnual sets to true.
 */
private fun setUkpAnnualRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readForeignSubmission(state: State<ForeignPropertySubmission?>): ForeignPropertySubmission? {
    return state.value
}

private fun readForeignSubmissionOther(state: State<ForeignPropertySubmission?>): ForeignPropertySubmission? {
    return state.value
}

private fun readNiReturnsState(state: State<NiReturnsState?>): NiReturnsState? {
    return state.value
}

private fun getForeignSubmission(state: MutableState<ForeignPropertySubmission?>): ForeignPropertySubmission? {
    return state.value
}

private fun setForeignSubmission(state: MutableState<ForeignPropertySubmission?>, value: ForeignPropertySubmission?) {
    state.value = value
}

private fun isForeignAnnualSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the foreign entry saving flag used by submitForeignAnnual.
 */
private fun setForeignAnnualSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isForeignAnnualRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setForeignAnnualRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestForeignAnnual(state: MutableState<Boolean>) {
    // Starts editing on the foreign entry screen, so the draft copies the foreign prefill.
    setForeignAnnualRequested(state, true)
}

private fun submitForeignAnnual(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData?,
    flagState: MutableState<Boolean>,
    ninoState: State<String>,
    foreignSubmission: ForeignPropertySubmission
) {
    // The submitting flag is set before the call. The nino and processData are passed exactly as
    // read; processData may be null.
    setForeignAnnualSubmitting(flagState, true)
    viewModel.submitForeignPropertyAnnual(
        getStringValue(ninoState),
        processData,
        foreignSubmission
    )
}

private fun requestLosses(state: MutableState<Boolean>) {
    // This only raises the request flag. Posting is done by postLossesAndClaims.
    setLossesRequested(state, true)
}

private fun deleteLossesAndClaims(
    viewModel: ForeignPropertyViewModel,
    summary: BusinessSummary?,
    account: ActiveAccount,
    ninoState: State<String>
) {
    // The arguments go in the order summary, NI number, account id. The account id comes from the
    // ActiveAccount that AppScreenContent checked was not null.
    viewModel.deleteLossesAndClaims(
        summary,
        getStringValue(ninoState),
        account.getAccountId()
    )
}

private fun postLossesAndClaims(
    viewModel: ForeignPropertyViewModel,
    summary: BusinessSummary?,
    account: ActiveAccount,
    flagState: MutableState<Boolean>,
    ninoState: State<String>,
    lossesAndClaims: LossesAndClaims
) {
    // In the summary screen, a true saving flag also sets the draft to null on the next
    // recomposition.
    setLossesSubmitting(flagState, true)
    viewModel.postLossesAndClaims(
        summary,
        getStringValue(ninoState),
        account.getAccountId(),
        lossesAndClaims
    )
}

private fun clearSummary(viewModel: ForeignPropertyViewModel, state: MutableState<BusinessSummary?>) {
    // Clearing the summary removes the summary screen, and the view model then republishes its
    // state, as in clearProcessData.
    setBusinessSummaryState(state, null)
    viewModel.publishCurrentState()
}

// Reads remembered view state and exposes it to helper calls.
private fun readLossesAndClaimsMap(state: State<MutableMap<String, LossesAndClaims?>?>): MutableMap<String, LossesAndClaims?>? {
    // Reads the map without copying it, so callers get the same mutable map the state holds.
    return state.value
}

private fun readLossesAndClaims(state: State<LossesAndClaims?>): LossesAndClaims? {
    return state.value
}

private fun getLossesAndClaims(state: MutableState<LossesAndClaims?>): LossesAndClaims? {
    return state.value
}

private fun setLossesAndClaims(state: MutableState<LossesAndClaims?>, value: LossesAndClaims?) {
    state.value = value
}

private fun isLossesSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLossesSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLossesRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLossesRequested(state: MutableState<Boolean>, value: Boolean) {
    // Writes the summary screen's editing flag, which requestLosses sets to true.
    state.value = value
}

// Clears the selected income source type and notifies the view model.
private fun clearIncomeSourceAndNotify(viewModel: ForeignPropertyViewModel, state: MutableState<IncomeSourceType?>) {
    // The local type is cleared first, which removes the submission screen. Then the busy state is
    // set to null and the state is republished.
    setIncomeSourceTypeState(state, null)
    viewModel.setBusyState(null)
    viewModel.publishCurrentState()
}

private fun notifyAndRequestAdjustments(viewModel: ForeignPropertyViewModel, state: MutableState<Boolean>) {
    // The busy state is set to true before editing starts. This is the reset path, where the close
    // path sets it to null.
    viewModel.setBusyState(true)
    setAdjustmentsRequested(state, true)
}

private fun requestSeAdjustments(state: MutableState<Boolean>) {
    // Since editing starts as false on submission screens, this is what first lets the
    // self-employment draft copy the prefill.
    setAdjustmentsRequested(state, true)
}

private fun forwardSeAdjustments(
    detailRecordState: State<DetailRecord?>,
    viewModel: ForeignPropertyViewModel,
    seAdjustments: SelfEmploymentAdjustments
) {
    // If the record or its adjustable summary is null, nothing is posted and no message is shown.
    val detailRecord = readDetailRecord(detailRecordState)
    if (detailRecord != null) {
        val adjustableSummary = detailRecord.getAdjustableSummary()
        if (adjustableSummary != null) {
            viewModel.postSeAdjustments(adjustableSummary, seAdjustments)
        }
    }
}

private fun requestUkpAdjustments(state: MutableState<Boolean>) {
    setAdjustmentsRequested(state, true)
}

private fun forwardUkpbAdjustments(
    ukpBsasDataState: State<UkpBsasProcessData?>,
    viewModel: ForeignPropertyViewModel,
    ukpbAdjustments: UkPropertyAdjustments
) {
    // Reads the UK BSAS data at submit time. It posts only when both the data and its adjustable
    // summary are present.
    val ukpBsasProcessData = readUkpBsasData(ukpBsasDataState)
    if (ukpBsasProcessData != null) {
        val ukpBsAdjustableSummary = ukpBsasProcessData.getUkpBsAdjustableSummary()
        if (ukpBsAdjustableSummary != null) {
            viewModel.postUkpbAdjustments(ukpBsAdjustableSummary, ukpbAdjustments)
        }
    }
}

private fun requestForeignAdjustments(state: MutableState<Boolean>) {
    setAdjustmentsRequested(state, true)
}

private fun forwardFpbAdjustments(
    bsasDataState: State<ForeignPropertyBsasData?>,
    viewModel: ForeignPropertyViewModel,
    adjustments: Adjustments
) {
    // The foreign data exposes its summary as a property. A null data or null summary again ends
    // in nothing being posted.
    val foreignPropertyBsasData = readBsasData(bsasDataState)
    if (foreignPropertyBsasData != null) {
        val fpbAdjustableSummary = foreignPropertyBsasData.summary
        if (fpbAdjustableSummary != null) {
            viewModel.postFpbAdjustments(fpbAdjustableSummary, adjustments)
        }
    }
}

private fun isAdjustmentsRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun isAdjustmentsRequestedOther(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAdjustmentsRequested(state: MutableState<Boolean>, value: Boolean) {
    // The one setter behind all three request helpers and the reset path for submission screens.
    state.value = value
}

// Reads adjustment inputs from shared state.
private fun readDetailRecord(state: State<DetailRecord?>): DetailRecord? {
    return state.value
}

private fun readSeAdjustments(state: State<SelfEmploymentAdjustments?>): SelfEmploymentAdjustments? {
    return state.value
}

private fun getSeAdjustments(state: MutableState<SelfEmploymentAdjustments?>): SelfEmploymentAdjustments? {
    return state.value
}

private fun setSeAdjustments(state: MutableState<SelfEmploymentAdjustments?>, value: SelfEmploymentAdjustments?) {
    state.value = value
}

private fun readUkpBsasData(state: State<UkpBsasProcessData?>): UkpBsasProcessData? {
    return state.value
}

private fun readUkpbAdjustments(state: State<UkPropertyAdjustments?>): UkPropertyAdjustments? {
    return state.value
}

private fun getUkpbAdjustments(state: MutableState<UkPropertyAdjustments?>): UkPropertyAdjustments? {
    return state.value
}

private fun setUkpbAdjustments(state: MutableState<UkPropertyAdjustments?>, value: UkPropertyAdjustments?) {
    state.value = value
}

// Reads current values from shared state.
private fun readBsasData(state: State<ForeignPropertyBsasData?>): ForeignPropertyBsasData? {
    return state.value
}

private fun readAdjustments(state: State<Adjustments?>): Adjustments? {
    return state.value
}

private fun getAdjustments(state: MutableState<Adjustments?>): Adjustments? {
    return state.value
}

private fun setAdjustments(state: MutableState<Adjustments?>, value: Adjustments?) {
    state.value = value
}

private fun markBusy(state: MutableState<Boolean>) {
    // Sets the given flag to true through setBusy.
    setBusy(state, true)
}

private fun emitPeriodSubmission(
    viewModel: ForeignPropertyViewModel,
    ieReturnData: IEReturnProcessData,
    flagState: MutableState<Boolean>,
    period: SelfEmploymentPeriod
) {
    // The flag is the period screen's saving flag. The NI number and business summary come from
    // the IE return data, not from ninoState.
    setLoadingSettings(flagState, true)
    viewModel.putSEPeriodSubmission(
        ieReturnData.nino,
        ieReturnData.businessSummary,
        period
    )
}

private fun dismissPropertyPeriod(viewModel: ForeignPropertyViewModel) {
    // Clears the pending submission, then republishes. dismissForeignPropertyPeriod and
    // dismissPendingSubmission do the same two steps in the same order.
    viewModel.setPendingSubmission(null)
    viewModel.publishCurrentState()
}

private fun confirmPropertyPeriod(confirmed: MutableState<Boolean>) {
    // Sets the period editing flag, so the draft copies the period prefill while saving is false.
    setPeriodConfirmed(confirmed, true)
}

private fun submitPropertyPeriod(
    uiState: ForeignPropertyViewModel,
    pending: PendingSubmission,
    submitting: MutableState<Boolean>,
    period: PropertyPeriod
) {
    // The saving flag is set before the view model call, so the draft stays fixed while the period
    // is submitted.
    setPeriodSubmitting(submitting, true)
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
    setPeriodSubmitting(submitting, true)
    // The pending submission's businessId and periodKey are used here, matching
    // submitPropertyPeriod.
    uiState.submitForeignPropertyPeriod(pending.businessId, pending.periodKey, period)
}

private fun dismissPendingSubmission(viewModel: ForeignPropertyViewModel) {
    viewModel.setPendingSubmission(null)
    viewModel.publishCurrentState()
}

private fun isPeriodConfirmed(state: MutableState<Boolean>): Boolean = state.value

private fun setPeriodConfirmed(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun isPeriodSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setPeriodSubmitting(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

/**
 * These readers take non-null state types, unlike the nullable states AppScreenContent works with.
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

/**
 * Reads a non-null NiReturnsState. AppScreenContent reads its nullable flow directly instead.
 */
private fun niReturnsState(state: State<NiReturnsState>): NiReturnsState = state.value

private fun selectedForeignPropertyPeriod(state: MutableState<ForeignPropertyPeriod>): ForeignPropertyPeriod = state.value

private fun setSelectedForeignPropertyPeriod(state: MutableState<ForeignPropertyPeriod>, newValue: ForeignPropertyPeriod) {
    state.value = newValue
}

private fun closeSelectionDialog(dialogShown: MutableState<Boolean>) {
    // Only hides the dialog. If no account is active, AppScreenContent still shows it because of
    // its own null check.
    setSelectionDialogShown(dialogShown, false)
}

private fun onAccountSelected(uiState: ForeignPropertyViewModel, accountId: String) {
    // Passes the string from the dialog to the session manager unchanged.
    uiState.sessionManager.selectAccount(accountId)
}

private fun onSelectionMade(
    uiState: ForeignPropertyViewModel,
    dialogShown: MutableState<Boolean>,
    value: String
) {
    // The notice is saved before the dialog closes. If saving throws, the dialog stays shown.
    uiState.setNotice(value)
    // Closing comes after setNotice, so the dialog closes only if setNotice returns normally.
    setSelectionDialogShown(dialogShown, false)
}

private fun onAccountSettingsChanged(
    uiState: ForeignPropertyViewModel,
    settings: AccountSettings
) {
    // The same helper handles both settings-change callbacks of the accounts dialog.
    uiState.sessionManager.updateAccountSettings(settings)
}

private fun onAccountsImported(scope: CoroutineScope, viewModel: ForeignPropertyViewModel, accounts: List<AccountSettings>) {
    // launch returns at once, so the caller does not wait for saveAccounts. The work is cancelled
    // with the scope it runs in.
    scope.launch {
        viewModel.saveAccounts(accounts)
    }
}

private fun refreshSession(uiState: ForeignPropertyViewModel) {
    // Forwards the dialog's refresh action to the session manager.
    uiState.sessionManager.refresh()
}

private fun connectSession(
    uiState: ForeignPropertyViewModel,
    flag: Boolean
) {
    // The notice is overwritten before connect runs, so it is already replaced even if connect
    // throws.
    uiState.setNotice("")
    uiState.sessionManager.connect(flag)
}

private fun disconnectSession(uiState: ForeignPropertyViewModel) {
    // The same order as connecting: the notice is overwritten before disconnect, so a failing
    // disconnect still leaves it replaced.
    uiState.setNotice("")
    uiState.sessionManager.disconnect()
}

private fun closeInputDialog(dialogShown: MutableState<Boolean>) {
    // Writes false to the menu's state, which hides the select-data dialog.
    setInputDialogShown(dialogShown, false)
}

private fun dismissSourceDataError(viewModel: ForeignPropertyViewModel) {
    // The error is cleared before the pending submission, so after dismissal a period submit needs
    // a new pending submission.
    viewModel.clearSourceDataError()
    viewModel.setPendingSubmission(null)
}

@Composable
private fun OkButton(onClick: () -> Unit) {
    // Used as the error alert's confirm button, with the same dismiss action as an outside click.
    Button(onClick = onClick) {
        Text("OK")
    }
}

@Composable
private fun WhiteTitle(error: ForeignPropertyViewModel.SourceDataError) {
    // Shows the error's title field as the dialog title.
    Text(text = error.title)
}

@Composable
private fun WhiteSubTitle(error: ForeignPropertyViewModel.SourceDataError) {
    // Uses message, not the title, so the two composables never repeat the same text.
    Text(text = error.message)
}

private fun closeObligationDialog(dialogShown: MutableState<Boolean>) {
    // Only the flag is cleared. obligationState keeps its value until applyObligation replaces it.
    setObligationDialogShown(dialogShown, false)
}

private fun clearInputText(text: MutableState<String>) {
    // An empty string makes isNotBlank false, so the banner is removed.
    setInputText(text, "")
}

private fun onResetSession(uiState: ForeignPropertyViewModel) {
    // Forwards the reset to the view model with no local state change.
    uiState.resetSession()
}

private fun clearActivityItem(state: MutableState<ActivityItem?>) {
    // Setting null leaves the overlay and LocalAlertMessage with no item.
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

/**
 * The JvmName is needed because this overload and the nullable one above erase to the same JVM
 * signature.
 */
@JvmName("setBusinessSummaryOf")
private fun setBusinessSummary(state: MutableState<BusinessSummary>, newValue: BusinessSummary) {
    state.value = newValue
}

/**
 * Reads a non-null income source state. The content works with the nullable one that
 * setIncomeSourceTypeState writes.
 */
private fun incomeSourceType(state: MutableState<IncomeSourceType>): IncomeSourceType = state.value

private fun setIncomeSourceType(state: MutableState<IncomeSourceType>, newValue: IncomeSourceType) {
    state.value = newValue
}

private fun isObligationDialogShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the declaration flag. closeObligationDialog uses it to write false.
 */
private fun setObligationDialogShown(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun obligation(state: MutableState<FinalDeclarationObligations.Obligation>): FinalDeclarationObligations.Obligation = state.value

private fun setObligation(state: MutableState<FinalDeclarationObligations.Obligation>, finalDeclaration: FinalDeclarationObligations.Obligation) {
    state.value = finalDeclaration
}

private fun isInputDialogShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared by closeInputDialog for the menu state.
 */
private fun setInputDialogShown(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun inputText(state: MutableState<String>): String = state.value

private fun setInputText(state: MutableState<String>, newValue: String) {
    state.value = newValue
}

private fun sourceDataError(state: State<ForeignPropertyViewModel.SourceDataError>): ForeignPropertyViewModel.SourceDataError = state.value

private fun isSelectionDialogShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Used both to open the accounts dialog from the tabs and to close it.
 */
private fun setSelectionDialogShown(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

private fun activityItem(state: MutableState<ActivityItem?>): ActivityItem? = state.value

private fun setActivityItem(state: MutableState<ActivityItem?>, newValue: ActivityItem?) {
    state.value = newValue
}

// The state setters and readers that the helpers above share.
private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    // Writes the flag through markBusy. These setters are plain assignments, so callers decide the
    // order of writes.
    state.value = busy
}

/**
 * emitPeriodSubmission calls this on the period screen's saving flag.
 */
private fun setLoadingSettings(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun setProcessDataState(state: MutableState<BusinessProcessData?>, processData: BusinessProcessData?) {
    state.value = processData
}

private fun setBusinessSummaryState(state: MutableState<BusinessSummary?>, summary: BusinessSummary?) {
    state.value = summary
}

private fun setSaveEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * applyObligation calls this with true right after it sets the obligation.
 */
private fun setFinalDeclarationOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Takes null so that the submission screen can be closed.
 */
private fun setIncomeSourceTypeState(state: MutableState<IncomeSourceType?>, type: IncomeSourceType?) {
    state.value = type
}

/**
 * Takes a non-null obligation only, so this helper never clears the obligation.
 */
private fun setObligationState(state: MutableState<FinalDeclarationObligations.Obligation?>, obligation: FinalDeclarationObligations.Obligation) {
    state.value = obligation
}

private fun setSearchText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Every NI read in this file goes through here, and each call returns the value at the moment it
 * runs.
 */
private fun getStringValue(state: State<String>): String = state.value

/** The accounts dialog's Delete. */
private fun removeAccount(viewModel: ForeignPropertyViewModel, name: String) {
    viewModel.preferences.deleteAccount(name)
}

/** The accounts dialog's test mode switch. */
private fun setTestMode(viewModel: ForeignPropertyViewModel, testMode: Boolean) {
    viewModel.setTestMode(testMode)
}
