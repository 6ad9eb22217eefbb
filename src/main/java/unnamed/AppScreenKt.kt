package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Top-level screen: collects the app model's flows into state, keeps the screen's local flags and
// selections, starts the effects for the busy flag and the activity items, and shows the content
// with the current alert message provided to it.
@Composable
internal fun AppScreen(appModel: ForeignPropertyViewModel) {
    val pendingItems = appModel.pendingItems
    val titleState = appModel.preferences.uiState.collectAsState()
    // Shown until the first submission update arrives.
    val submissionProgress = appModel.submissionUpdates.collectAsState(initial = SubmissionProgress.CalcRequest(appModel.api))
    val accounts = appModel.sessionManager.settingsRepository.accountSettings.collectAsState()
    val activeAccount = appModel.clientSelection.collectAsState()
    val appSettings = appModel.sessionManager.settingsRepository.appSettings.collectAsState()
    val activeTarget = remember { mutableStateOf<BusinessTarget?>(null) }
    
    val activeBusinessTitle = titleState.value
    // Keyed on the business title, so a title change resets the summary, result, keep flag and
    // filter query to their initial values, while the target and obligation keep theirs.
    val businessSummary = remember(key1 = activeBusinessTitle) { mutableStateOf<BusinessSummary?>(value = null) }
    val currentResult = remember(key1 = activeBusinessTitle) { mutableStateOf<CalculationResult?>(value = null) }
    val selectedKeepIndex = remember(key1 = activeBusinessTitle) { mutableStateOf(value = false) }
    val activeObligation = remember { mutableStateOf<Obligation?>(value = null) }
    val clientDisplayName = activeAccount.value?.displayName
    // Keyed on the active account's display name, so switching accounts (including to or from
    // none) clears the busy flag.
    val isBusy = remember(key1 = clientDisplayName) { mutableStateOf(value = false) }
    val filterQuery = remember(key1 = activeBusinessTitle) { mutableStateOf(value = "") }
    val sourceError = appModel.sourceError.collectAsState(initial = null)

    val startupScreenPreference = remember { mutableStateOf(false) }
    val syncErrorMessage = remember { mutableStateOf<AlertMessage?>(value = null) }

    val menuSelected = startupScreenPreference.value
    // Relaunches whenever the flag flips, pushing each new value to preferences; the first
    // composition also pushes false.
    LaunchedEffect(key1 = menuSelected) {
        appModel.preferences.setUiBusy(newValue = startupScreenPreference.value)
    }
    LaunchedEffect(key1 = Unit) {
        // Keyed on Unit, so one collector runs for the screen's lifetime; each new item replaces
        // the shown message rather than queuing.
        appModel.sessionManager.activityItems.collect { syncErrorMessage.value = it }
    }
    CompositionLocalProvider(
        LocalAlertMessage provides
                AlertMessageState(
                    syncErrorMessage.value,
                    { syncErrorMessage.value = null }
                )
    ) {
        AppScreenContent(
            appModel = appModel,
            summaryModalOpen = isBusy,
            pendingItems = pendingItems,
            startupScreenPreference = selectedKeepIndex,
            filterQuery = filterQuery,
            businessSummary = businessSummary,
            currentResult = currentResult,
            startupMenuExpanded = startupScreenPreference,
            activeTarget = activeTarget,
            activeObligation = activeObligation,
            titleState = titleState,
            onErrors = { errors -> appModel.reportErrors(errors = errors) },
            activeAccount = activeAccount,
            submissionProgress = submissionProgress,
            accounts = accounts,
            appSettings = appSettings,
            sourceError = sourceError,
            syncErrorMessage = syncErrorMessage
        )
    }
}
