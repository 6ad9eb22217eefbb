package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations.Obligation

@Composable
fun AppScreenContent(
    viewModel: ForeignPropertyViewModel,
    finalDeclarationOpen: MutableState<Boolean>,
    selectedIds: SnapshotStateSet<String>,
    menuOpen: MutableState<Boolean>,
    searchText: MutableState<String>,
    businessSummaryState: MutableState<BusinessSummary?>,
    submissionTypeState: MutableState<IncomeSourceType?>,
    accountsDialogOpen: MutableState<Boolean>,
    businessProcessState: MutableState<BusinessProcessData?>,
    obligationState: MutableState<Obligation?>,
    selectedTaxYear: State<String?>,
    onSelect: (IncomeSourceType?) -> Unit,
    activeAccount: State<ActiveAccount?>,
    submissionProgress: State<SubmissionProgress>,
    currentAccount: State<AccountSettings>,
    accountNames: State<List<String>>,
    sourceDataError: State<ForeignPropertyViewModel.SourceDataError?>,
    activityItemState: MutableState<ActivityItem?>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        TabsPanel(
            viewModel,
            { openMenu(menuOpen) },
            { setText(searchText, it) },
            { openAccountsDialog(accountsDialogOpen) },
            { selectPeriod(viewModel, it) },
            { setBusinessProcess(businessProcessState, it) },
            { loadBusinessProcess(viewModel, it) },
            { setBusinessSummary(businessSummaryState, it) },
            { type, option -> onSubmissionSelected(viewModel, submissionTypeState, type, option) },
            { applyObligation(obligationState, finalDeclarationOpen, it) },
        )
    }

    val businessProcess = businessProcessState.value
    if (businessProcess != null) {
        val onRefresh = { refreshBusinessProcess(viewModel, businessProcess, selectedTaxYear) }
        val onClear = { clearBusinessProcess(viewModel, businessProcessState) }
        // Only the three handled income source types get an entry screen. Any other type shows a
        // placeholder text instead.
        when (IncomeSourceType.fromTypeOfBusiness(businessProcess.business.typeOfBusiness)) {
            IncomeSourceType.SelfEmployment -> {
                val savedState = viewModel.selfEmploymentEntry.collectAsState()
                val prefillState = viewModel.selfEmploymentEntryPrefill.collectAsState()
                val draft = remember { mutableStateOf<SelfEmploymentEntry?>(null) }
                val saving = remember { mutableStateOf(false) }
                // Computed only on first composition because remember has no key. The screen
                // starts in edit mode only when nothing is saved yet, and later changes to the
                // saved entry do not switch it back.
                val editing = remember { mutableStateOf(savedState.value == null) }
                // While editing (and not saving) the draft follows the prefilled values.
                if (editing.value && !saving.value) {
                    // While saving, the draft stops following the prefill, so the values being
                    // saved are not replaced mid-save by a new prefill emission.
                    draft.value = prefillState.value
                }
                SelfEmploymentEntryScreen(
                    businessProcess,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    savedState.value,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editSelfEmploymentEntry(editing) },
                    onRefresh,
                    { saveSelfEmploymentEntry(viewModel, businessProcess, saving, selectedTaxYear, it) },
                    onClear,
                )
            }
            IncomeSourceType.UkProperty -> {
                val prefillState = viewModel.ukPropertyEntryPrefill.collectAsState()
                val savedState = viewModel.ukPropertyEntry.collectAsState()
                val draft = remember { mutableStateOf<UkPropertyEntry?>(null) }
                val saving = remember { mutableStateOf(false) }
                val editing = remember { mutableStateOf(savedState.value == null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                UkPropertyEntryScreen(
                    businessProcess,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    savedState.value,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editUkPropertyEntry(editing) },
                    onRefresh,
                    { saveUkPropertyEntry(viewModel, businessProcess, saving, selectedTaxYear, it) },
                    onClear,
                )
            }
            IncomeSourceType.ForeignProperty -> {
                val prefillState = viewModel.foreignPropertyEntryPrefill.collectAsState()
                val savedState = viewModel.foreignPropertyEntry.collectAsState()
                val niReturnsState = viewModel.niReturnsState.collectAsState()
                val draft = remember { mutableStateOf<ForeignPropertyEntry?>(null) }
                val saving = remember { mutableStateOf(false) }
                val editing = remember { mutableStateOf(savedState.value == null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                ForeignPropertyEntryScreen(
                    businessProcess,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    savedState.value,
                    draft.value,
                    niReturnsState.value?.foreignPropertyDetails ?: emptyList(),
                    submissionProgress.value,
                    onSelect,
                    { editForeignPropertyEntry(editing) },
                    onRefresh,
                    { saveForeignPropertyEntry(viewModel, businessProcess, saving, selectedTaxYear, it) },
                    onClear,
                )
            }
            else -> {
                Text("Not yet implemented!")
            }
        }
    }

    val summary = businessSummaryState.value
    if (summary != null) {
        val account = activeAccount.value
        // The summary screen needs an active account for its label and for the refresh and save
        // actions. Without one, nothing is shown even though the summary state stays set.
        if (account != null) {
            val adjustmentsState = viewModel.summaryAdjustments.collectAsState()
            val prefillState = viewModel.summaryAdjustmentPrefill.collectAsState()
            // Adjustments are looked up by businessId. A null map or a missing entry both count as
            // nothing saved, which starts the screen in edit mode.
            val saved = adjustmentsState.value?.get(summary.businessId)
            val draft = remember { mutableStateOf<SummaryAdjustment?>(null) }
            val saving = remember { mutableStateOf(false) }
            // Unkeyed remember: if the summary switches to another business while this branch
            // stays composed, the editing and draft state from the earlier business carry over.
            val editing = remember { mutableStateOf(saved == null) }
            if (editing.value && !saving.value) {
                draft.value = prefillState.value
            }
            // Unlike the other sections, a save in progress clears the draft outright, so the
            // screen shows only the saved adjustment until saving resets.
            if (saving.value) {
                draft.value = null
            }
            BusinessSummaryScreen(
                summary,
                account.accountLabel,
                viewModel.isBusy,
                activeAccount.value?.isAuthorised ?: false,
                saved,
                draft.value,
                submissionProgress.value,
                onSelect,
                { editSummaryAdjustment(editing) },
                { refreshSummaryAdjustment(viewModel, summary, account, selectedTaxYear) },
                { saveSummaryAdjustment(viewModel, summary, account, saving, selectedTaxYear, it) },
                { closeBusinessSummary(viewModel, businessSummaryState) },
            )
        }
    }

    val submissionType = submissionTypeState.value
    if (submissionType != null) {
        // These are remembered outside the `when`, so switching between submission types keeps the
        // same editing and saving flags.
        val saving = remember { mutableStateOf(false) }
        // Starts false, so the draft stays null until the user chooses to edit.
        val editing = remember { mutableStateOf(false) }
        val onClose = { closeSubmission(viewModel, submissionTypeState) }
        val onReset = { resetSubmission(viewModel, editing) }
        when (submissionType) {
            IncomeSourceType.SelfEmployment -> {
                val currentState = viewModel.selfEmploymentSubmission.collectAsState()
                val prefillState = viewModel.selfEmploymentSubmissionPrefill.collectAsState()
                val draft = remember { mutableStateOf<SelfEmploymentSubmissionInput?>(null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                SelfEmploymentSubmissionScreen(
                    currentState.value,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editSelfEmploymentSubmission(editing) },
                    onReset,
                    { saveSelfEmploymentSubmission(currentState, viewModel, it) },
                    onClose,
                )
            }
            IncomeSourceType.UkProperty -> {
                val currentState = viewModel.ukPropertySubmission.collectAsState()
                val prefillState = viewModel.ukPropertySubmissionPrefill.collectAsState()
                val draft = remember { mutableStateOf<UkPropertySubmissionInput?>(null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                UkPropertySubmissionScreen(
                    currentState.value,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editUkPropertySubmission(editing) },
                    onReset,
                    { saveUkPropertySubmission(currentState, viewModel, it) },
                    onClose,
                )
            }
            IncomeSourceType.ForeignProperty -> {
                val currentState = viewModel.foreignPropertySubmission.collectAsState()
                val prefillState = viewModel.foreignPropertySubmissionPrefill.collectAsState()
                val draft = remember { mutableStateOf<ForeignPropertySubmissionInput?>(null) }
                val prefill = prefillState.value
                // Only a non-null prefill is copied here. If the prefill later becomes null, the
                // last draft is kept, whereas the other two submission types would clear it.
                if (prefill != null) {
                    if (editing.value && !saving.value) {
                        draft.value = prefill
                    }
                }
                ForeignPropertySubmissionScreen(
                    currentState.value,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editForeignPropertySubmission(editing) },
                    onReset,
                    { saveForeignPropertySubmission(currentState, viewModel, it) },
                    onClose,
                )
            }
        }
    }

    val selection = viewModel.periodSelection.collectAsState().value
    if (selection != null) {
        // Open periods start in edit mode. The flag is fixed at first composition and does not
        // follow later changes to the selection.
        val editing = remember { mutableStateOf(selection.period.isOpen) }
        val saving = remember { mutableStateOf(false) }
        when (IncomeSourceType.fromTypeOfBusiness(selection.business.typeOfBusiness)) {
            IncomeSourceType.SelfEmployment -> {
                val periodsState = viewModel.selfEmploymentPeriods.collectAsState()
                // Saved data is shown only for closed periods and is looked up by businessId. For
                // an open period it is always null.
                val saved = if (selection.period.isOpen) null else periodsState.value?.get(selection.business.businessId)
                val prefillState = viewModel.selfEmploymentPeriodPrefill.collectAsState()
                val draft = remember { mutableStateOf<SelfEmploymentPeriod?>(null) }
                // A closed period without submitted data leaves nothing more to show.
                if (!selection.period.isOpen && saved == null) {
                    // This `return` leaves AppScreenContent itself, not just this branch, so the
                    // accounts dialog, final declaration, error dialog, menu, banner, selection
                    // bar and activity overlay below are not composed on this pass either.
                    return
                }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                SelfEmploymentPeriodScreen(
                    selection,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    saved,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editSelfEmploymentPeriod(editing) },
                    { saveSelfEmploymentPeriod(viewModel, selection, saving, it) },
                    { closeSelfEmploymentPeriod(viewModel) },
                )
            }
            IncomeSourceType.UkProperty -> {
                val periodsState = viewModel.ukPropertyPeriods.collectAsState()
                // Takes the first value in the map, not an entry keyed by this business. With an
                // empty or null map, a closed period hits the early return below.
                val saved = if (selection.period.isOpen) null else periodsState.value?.values?.firstOrNull()
                val prefillState = viewModel.ukPropertyPeriodPrefill.collectAsState()
                if (!selection.period.isOpen && saved == null) {
                    // Same early exit as the self-employment case: everything after the period
                    // section is skipped while a closed period has no saved data.
                    return
                }
                val draft = remember { mutableStateOf<UkPropertyPeriod?>(null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                UkPropertyPeriodScreen(
                    selection,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    saved,
                    draft.value,
                    submissionProgress.value,
                    onSelect,
                    { editUkPropertyPeriod(editing) },
                    { saveUkPropertyPeriod(viewModel, selection, saving, it) },
                    { closeUkPropertyPeriod(viewModel) },
                )
            }
            IncomeSourceType.ForeignProperty -> {
                val periodsState = viewModel.foreignPropertyPeriods.collectAsState()
                val prefillState = viewModel.foreignPropertyPeriodPrefill.collectAsState()
                val saved = if (selection.period.isOpen) null else periodsState.value?.values?.firstOrNull()
                if (!selection.period.isOpen && saved == null) {
                    // Same early exit: the remaining dialogs and overlays are skipped on this
                    // pass.
                    return
                }
                val niReturnsState = viewModel.niReturnsState.collectAsState()
                val draft = remember { mutableStateOf<ForeignPropertyPeriod?>(null) }
                if (editing.value && !saving.value) {
                    draft.value = prefillState.value
                }
                ForeignPropertyPeriodScreen(
                    selection,
                    viewModel.isBusy,
                    activeAccount.value?.isAuthorised ?: false,
                    saved,
                    draft.value,
                    niReturnsState.value?.foreignPropertyDetails ?: emptyList(),
                    submissionProgress.value,
                    onSelect,
                    { editForeignPropertyPeriod(editing) },
                    { saveForeignPropertyPeriod(viewModel, selection, saving, it) },
                    { closeForeignPropertyPeriod(viewModel) },
                )
            }
            else -> {
                Text("Not yet implemented!")
            }
        }
    }

    if (accountsDialogOpen.value) {
        // The scope is tied to the dialog's presence in composition. Closing the dialog cancels
        // any saveAccounts work still running in it.
        val scope = rememberCoroutineScope()
        AccountsDialog(
            currentAccount.value.activeAccountName,
            accountNames.value,
            viewModel.isBusy,
            { closeAccountsDialog(accountsDialogOpen) },
            { addAccount(viewModel, it) },
            { switchAccount(viewModel, accountsDialogOpen, it) },
            { updateAccountSettings(viewModel, it) },
            { saveAccounts(scope, viewModel, it) },
            { removeActiveAccount(viewModel) },
            { setAccountOption(viewModel, it) },
            { refreshAccounts(viewModel) },
        )
    }

    val obligation = obligationState.value
    val taxpayerId = activeAccount.value?.taxpayerId
    // All three conditions must hold. taxpayerId only gates showing the dialog and is not passed
    // to it.
    if (finalDeclarationOpen.value && obligation != null && taxpayerId != null) {
        FinalDeclarationDialog(viewModel, obligation, { closeFinalDeclaration(finalDeclarationOpen) })
    }

    val error = sourceDataError.value
    if (error != null) {
        val onDismiss = { dismissSourceDataError(viewModel) }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { SourceDataErrorConfirmButton(onDismiss) },
            title = { SourceDataErrorTitle(error) },
            text = { SourceDataErrorText(error) },
        )
    }

    if (menuOpen.value) {
        Box {
            MenuPanel(viewModel, { closeMenu(menuOpen) })
        }
    }

    // Whitespace-only text counts as blank, so it hides the banner.
    if (searchText.value.isNotBlank()) {
        Box {
            MessageBanner(viewModel, searchText.value, { clearText(searchText) })
        }
    }

    if (selectedIds.isNotEmpty()) {
        SelectionBar(selectedIds, { clearSelection(viewModel) })
    }

    // Composed on every pass, and receives the current item even when that item is null.
    ActivityItemOverlay(activityItemState.value, { clearActivityItem(activityItemState) })
}
