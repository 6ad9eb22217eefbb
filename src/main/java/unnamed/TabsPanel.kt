/*
 * Builds the main tabbed screen in Compose. TabsPanel turns the view model's flows into State
 * objects and keeps its own dialog, selection and view-mode state. It draws a tab row with a menu
 * button, then a card whose contents TabsPanelContent chooses from the active tab's name. The
 * business tabs wait until loading has finished or failed, or until 20 seconds have passed. They
 * then choose a panel from the business type and build remembered callbacks that lead back to the
 * view model or to the screen-level callbacks. Small helpers read and write State values, and a
 * password dialog appears while the file loader reports an encrypted file.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LeadingIconTab
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.VatAccountState

/**
 * Top-level tabs panel: reads the app model's state, keeps the local dialog and
 * selection state, and lays out the tab row with its menu buttons, the content
 * card and the dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabsPanel(
    appModel: ForeignPropertyViewModel,
    onSelectDataSource: () -> Unit,
    onManagePropertyDetails: (String) -> Unit,
    onManageAccountDetails: () -> Unit,
    onSelectIEReturn: (IEReturnProcessData) -> Unit,
    onSelectAllowAndAdjust: (BusinessProcessData) -> Unit,
    onTriggerAdjustableSummary: (BusinessProcessData) -> Unit,
    onCreateLossAndClaim: (BusinessSummary) -> Unit,
    onSelectBSAdjustableSummary: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit,
) {

    // Each collectAsState call subscribes to a view-model flow while TabsPanel stays in
    // composition, and each new value recomposes whatever reads that State. The State objects
    // themselves are passed down, not their values, so TabsPanelContent reads the latest value
    // each time it recomposes.
    val uiState = appModel.userSession.collectAsState()
    val ninoState = appModel.activeNino.collectAsState()
    val subtitle = appModel.activeTaxYear.collectAsState()
    val screenState = appModel.screenState.collectAsState()
    val clientSelection = appModel.clientSelection.collectAsState()

    val niReturnsState = appModel.niReturnsState.collectAsState()
    val vatAccountState = appModel.vatAccountState.collectAsState()
    val filePairs = appModel.filePairs.collectAsState()
    val calculations = appModel.taxCalculations.collectAsState()
    val taxYearsState = appModel.ukPropertyAllowAndAdjust.collectAsState()
    val eosState = appModel.foreignPropertyAllowAndAdjust.collectAsState()
    // The about action in the menu sets showIdDialog. The id dialog's close and open-settings
    // actions clear it. openSettingsDialog is set only from the id dialog and cleared only by the
    // settings dialog.
    val showIdDialog = remember { mutableStateOf(false) }
    val openSettingsDialog = remember { mutableStateOf(false) }
    val availableNames = appModel.tabNames.collectAsState()
    val activeTab = appModel.activeTab.collectAsState()
    val panelState = appModel.lossesAndClaimsByBusiness.collectAsState()
    val summaryState = appModel.summaryState.collectAsState()

    // sessionManager and fileLoader are read from the model again on every recomposition. Their
    // flows drive the ITSA status dialog and the password prompt.
    val sessionManager: SessionManager = appModel.sessionManager
    val itsaStatusResult = sessionManager.itsaStatusResult.collectAsState()
    val fileLoader: VatFileLoader = appModel.fileLoader
    val passwordFileName = fileLoader.status.collectAsState()

    // When this holds a value, BusinessDetailDialog is shown below. TabsPanelContent writes it
    // through showBusinessDetail, and the dialog's dismiss puts it back to null.
    val selected = remember { mutableStateOf<BusinessDetail?>(null) }
    val showItsaStatusDialog = remember { mutableStateOf(false) }
    // This is local to the panel and separate from the highlighted tab, which follows activeTab.
    // It starts at 0 and is changed only through onViewModeChange.
    val viewMode = remember { mutableIntStateOf(0) }

    // The business panels receive this as onSelectViewMode. Writing intValue recomposes whatever
    // reads viewMode, and TabsPanelContent reads it back through getViewMode.
    val onViewModeChange = { index: Int ->
        viewMode.intValue = index
    }

    if (passwordFileName.value.isNotEmpty()) {
        // This is remembered inside the branch, so the password text is kept only while passwordFileName
        // stays non-empty. It starts from an empty string each time the branch is entered again.
        val password = remember { mutableStateOf("") }
        // onSave receives the text typed in the dialog's own field, and submitFilePassword sends
        // it to fileLoader.addFile under the current file name. Cancel, and any other dismissal,
        // remove that same file name from the loader.
        showPasswordFileDialog(passwordFileName.value,
            onSave = { submitFilePassword(appModel, password, passwordFileName, it) },
            onDismiss = { removePasswordFile(appModel, passwordFileName) }
        )
    }

    // getOrNull gives null both for a failed Result and for a missing result, so a failure shows
    // no dialog. The flag is not cleared in that case. If a success arrives later while the flag
    // is still true, the dialog opens at that point.
    val itsaStatus: IndividualItsaStatus? = itsaStatusResult.value?.getOrNull()

    // when the dialog toggle is ON, show the dialog if we have data
    if (showItsaStatusDialog.value && itsaStatus != null) {
        ItsaStatusDialog(
            nino = ninoState.value,
            individualItsaStatus = itsaStatus,
            onDismiss = { showItsaStatusDialog.value = false }
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The Row measures the menu button first. The tab row's weight then gives it the width
        // that is left.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surface
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // indexOf returns -1 when activeTab is not in tabNames, and coerceAtLeast(0) turns
            // that into 0. For example, names ["Home", "VAT"] with the active tab "Income Tax"
            // give -1, which becomes 0, so the indicator sits on the first tab. An empty name list
            // also gives 0.
            PrimaryTabRow(
                selectedTabIndex = availableNames.value.indexOf(activeTab.value).coerceAtLeast(0),
                modifier = Modifier.weight(0.9f)
            ) {
                // Content draws one tab per name. Clicking a tab sets the model's active tab, and
                // the new value comes back to this panel through activeTab.
                Content(availableNames, appModel, activeTab)
            }

            // showItsaStatus is handed the dialog toggle so that loading an account can open the
            // status dialog.
            showMenuButtons(
                activeAccount = clientSelection.value,
                onShowItsaStatus = { showItsaStatus(clientSelection, appModel, showItsaStatusDialog) },
                onResetHMRCAuthority = { resetHmrcAuthority(appModel) },
                onShowFPHeaderResults = {},
                onAboutClick = { setFlagTrue(showIdDialog) },
                onLogout = { logOut(appModel) },
            )
        }

        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceDim
            )
        ) {
            // These arguments are positional and follow TabsPanelContent's parameter order.
            // subtitle becomes taxYearState, screenState becomes loadState, taxYearsState becomes
            // allowAndAdjustState, panelState becomes lossesMapState and summaryState becomes
            // businessSourcesState. Several neighbouring parameters share a type, such as the
            // State<String> for nino, tax year and active tab, so a swapped argument would still
            // compile.
            TabsPanelContent(
                appModel,
                onSelectDataSource,
                onManageAccountDetails,
                ninoState,
                subtitle,
                screenState,
                uiState,
                onSelectIEReturn,
                activeTab,
                onViewModeChange,
                onManagePropertyDetails,
                eosState,
                onSelectAllowAndAdjust,
                onTriggerAdjustableSummary,
                onCreateLossAndClaim,
                onSelectBSAdjustableSummary,
                taxYearsState,
                clientSelection,
                niReturnsState,
                vatAccountState,
                filePairs,
                onSelectFinalObligation,
                calculations,
                panelState,
                summaryState,
                viewModeState = viewMode,
                businessDetailState = selected,
                columnScope = this
            )
        }
    }

    // The dialog stays up exactly while selected is non-null. Dismissing it writes null, and the
    // next composition drops the dialog.
    selected.value?.let { detail: BusinessDetail ->
        BusinessDetailDialog(
            detail = detail,
            onDismiss = { selected.value = null }
        )
    }

    if (showIdDialog.value) {
        // This scope is remembered inside the branch, so it is cancelled when the id dialog leaves
        // composition. If the dialog is closed, or is swapped for the settings dialog, a coroutine
        // started by onRequestGWLoad is cancelled at its next suspension point.
        val scope = rememberCoroutineScope()

        // The dialog gets the directory that holds the preferences.
        IdDialog(
            prefsPath = appModel.preferences.appFolder,
            onRequestGWLoad = { launchGwLoad(scope, appModel) },
            onClose = { showIdDialog.value = false },
            deviceId = appModel.preferences.getDeviceUuid(),
            onOpenSettings = { showIdDialog.value = false; openSettingsDialog.value = true }
        )
    }

    /*============ dialog for settings section =============*/
    if (openSettingsDialog.value) {
        SettingsDialog(
            viewModel = appModel,
            onClose = { openSettingsDialog.value = false }
        )
    }
}

/**
 * Shows a spinner with a message for the current load state. TabsPanelContent calls it only while
 * the business tabs are still waiting.
 */
@Composable
fun LoadingScreen(loadingState: ForeignPropertyViewModel.LoadState) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator()
            Spacer(modifier = Modifier.width(48.dp))
            // Three states have their own text. Any other state falls to the else branch, which
            // prints the state's name inside the message.
            val message = when (loadingState) {
                ForeignPropertyViewModel.LoadState.START_UP -> "Account loading..."
                ForeignPropertyViewModel.LoadState.WAITING_DETAILS -> "Waiting for business details..."
                ForeignPropertyViewModel.LoadState.LOADING -> "Fetching business data..."
                else -> "Unknown loading state ${loadingState}..."
            }
            StatusText(message)
        }
    }
}

/**
 * Goes through the MutableIntState extension setCounterValue near the end of the file, which
 * writes intValue.
 */
private fun resetIndex(state: MutableIntState, index: Int)
{
    state.setCounterValue(index)
}

private fun submitFilePassword(viewModel: ForeignPropertyViewModel, password: MutableState<String>, fileName: State<String>, text: String)
{
    // The text is written into password before password is read for submit, so submit gets the
    // value read after the write. Swapping the two lines would change what is submitted.
    password.setPassword(text)
    // fileName is the same State that triggers the prompt, so the id passed to addFile is the file
    // name the dialog displayed.
    val id = fileName.readFileName()
    viewModel.fileLoader.addFile(id, password.readPassword())
}

private fun removePasswordFile(viewModel: ForeignPropertyViewModel, fileName: State<String>)
{
    // Called both from the Cancel button and from the dialog's dismiss request, with the name that
    // is current at the moment of the call.
    viewModel.fileLoader.removeFile(fileName.readFileName())
}

private fun clearFlag(flag: MutableState<Boolean>)
{
    // setShown writes the value directly. It is the same single assignment used by setShowDialog
    // and setShowMenu.
    flag.setShown(false)
}

@Composable
private fun TabTitle(title: String)
{
    // Every tab label uses this fixed 20sp bold style.
    Text(
        title,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

// Selects the loaded account only when both the details and their id are present.
private fun showItsaStatus(accountState: State<ActiveAccount?>, viewModel: ForeignPropertyViewModel, dialogShown: MutableState<Boolean>)
{
    accountState.value
        ?.accountId
        ?.let { id ->
            viewModel.loadItsaStatus(id)
            // Runs only after loadItsaStatus, so this call never sets the flag without also making
            // a selection. When the details or the id are null, the flag is left as it was.
            dialogShown.setShown(true)
        }
}

private fun logOut(viewModel: ForeignPropertyViewModel)
{
    // Closes the session manager. The Home tab's logout goes through appModel.logOut instead,
    // which is a different call.
    viewModel.sessionManager.close()
}

private fun setFlagTrue(flag: MutableState<Boolean>)
{
    // Wired to the menu's about action. Setting the flag makes TabsPanel compose IdDialog on its
    // next pass.
    flag.setShowDialog(true)
}

private fun showMenu(flag: MutableState<Boolean>)
{
    flag.setShowMenu(true)
}

private fun onTabRefresh(viewModel: ForeignPropertyViewModel)
{
    // Calls resetSettings on the model. onEntitlementsChange further down makes the same call.
    viewModel.resetSettings()
}

// The tabs panel's state readers and writers, small flag helpers, and the composables that
// build the tab menu buttons.

private fun clearBusinessDetail(state: MutableState<BusinessDetail?>) {
    // Writing null here hides BusinessDetailDialog, because TabsPanel shows that dialog only while
    // the value is non-null.
    setBusinessDetail(state, null)
}

// Runs the view model's refresh in the given scope.
private fun launchRefresh(scope: CoroutineScope, viewModel: ForeignPropertyViewModel) {
    scope.launch { viewModel.refresh() }
}

private fun closePrimaryDialog(state: MutableState<Boolean>) {
    // Sets the flag through setPrimaryDialogOpen. closeSecondaryDialog below does the same through
    // its own setter.
    setPrimaryDialogOpen(state, false)
}

private fun closeSecondaryDialog(state: MutableState<Boolean>) {
    setSecondaryDialogOpen(state, false)
}

/**
 * Each of these readers returns the State's current value. When one is called during composition,
 * that read subscribes the calling composable to later changes of the State.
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

private fun getNiReturnsState(state: State<NiReturnsState?>): NiReturnsState? {
    return state.value
}

private fun getVatAccountState(state: State<VatAccountState?>): VatAccountState? {
    return state.value
}

private fun getFilePairs(state: State<List<FilePair>>): List<FilePair> {
    return state.value
}

private fun getTaxCalculations(state: State<TaxCalculations?>): TaxCalculations? {
    return state.value
}



/**
 * The open/close pairs here are plain reads and writes of a Boolean state. Any recomposition comes
 * from Compose noticing the write, not from these helpers.
 */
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


private fun getBusinessSources(state: State<BusinessSources?>): BusinessSources? {
    return state.value
}

/**
 * Unlike the other readers, this one takes a non-null Result, so a caller must check success or
 * failure itself.
 */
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

/**
 * Like the dialog flags, this is a single read or write of the Boolean with no other effect.
 */
private fun isActionPending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setActionPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads intValue rather than value, so the mode is not boxed.
 */
private fun getViewMode(state: MutableIntState): Int {
    return state.intValue
}

private fun setCounterValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The label may be null, and these helpers pass null through unchanged.
 */
private fun getLabelText(state: MutableState<String?>): String? {
    return state.value
}

private fun setLabelText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Does nothing. It can be passed wherever a callback with no effect is wanted.
 */
private fun noOp() {
}

private fun openMenu(state: MutableState<Boolean>) {
    // openMenu and closeMenu both go through setMenuExpanded, so all menu writes use one path.
    setMenuExpanded(state, true)
}

private fun closeMenu(state: MutableState<Boolean>) {
    setMenuExpanded(state, false)
}

/**
 * Each closeMenuAnd helper collapses the menu before it runs the action. If the action opens a
 * dialog or throws, the menu is already closed.
 */
private fun closeMenuAndSelectBusiness(menuState: MutableState<Boolean>, block: () -> Unit) {
    setMenuExpanded(menuState, false)
    block()
}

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
 * Reads the same flag that setMenuExpanded writes, so a DropdownMenu fed from it follows the
 * latest write.
 */
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// onShowFPHeaderResults is accepted but not used by this composable.
@Composable
public fun showMenuButtons(
  activeAccount: ActiveAccount?,
  onShowItsaStatus: ()->Unit,
  onResetHMRCAuthority: ()->Unit,
  onShowFPHeaderResults: ()->Unit,
  onAboutClick: (()->Unit)? = null,
  onLogout: ()->Unit
) {
  // The same expanded state goes to renderMenuButtons, so the menu items can collapse the menu
  // when one is chosen.
  var expanded: MutableState<Boolean> = remember { mutableStateOf(false) }
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // The button only opens the menu. Closing comes from onDismissRequest or from the items that
    // receive expanded.
    IconButton(onClick = { expanded.value = true }) { Text("\u2630") }
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
      this.renderMenuButtons(activeAccount, onShowItsaStatus, onResetHMRCAuthority,
          onAboutClick, onLogout, expanded)
    }
  }
}

@Composable
public fun showPasswordFileDialog(
  fileName: String,
  onSave: (String)->Unit,
  onDismiss: ()->Unit
) {
  // The typed password lives in this remembered state, which is separate from the one in
  // TabsPanel. It reaches onSave only when OK is pressed.
  var state: MutableState<String> = remember { mutableStateOf("") }
  // onDismissRequest and the Cancel button both call onDismiss. Closing the dialog any other way
  // therefore has the same effect as Cancel.
  AlertDialog(onDismissRequest = onDismiss, title = { Text("Password file") }, text = {
        PasswordFileForm(fileName, state)
      }, confirmButton = { PasswordConfirmButton(onSave, state) }, dismissButton = { CancelButton(onDismiss) })
}

@Composable
private fun Content(
  tabsState: State<List<String>>,
  viewModel: ForeignPropertyViewModel,
  selectedState: State<String>,
): Unit {
  getStringListState(tabsState).forEachIndexed { index, tab ->
    val selected = tab == selectedState.value
    // The icon depends on position, not on selection. The tab at index 0 gets
    // TabIcons.selectedIcon() and every other tab gets the unselected icon, whichever tab is
    // active.
    val leadingIcon: @Composable () -> Unit = if (index == 0) TabIcons.selectedIcon() else TabIcons.unselectedIcon()
    // Keyed on the model and the tab name, so each tab keeps the same click lambda across
    // recompositions until one of those keys changes.
    val onClick = remember(viewModel, tab) { { onTabSelected(viewModel, tab) } }
    LeadingIconTab(
      selected = selected,
      onClick = onClick,
      text = { TabTitle(tab) },
      icon = leadingIcon,
    )
  }
}

private fun onEntitlementsChange(viewModel: ForeignPropertyViewModel) {
  viewModel.resetSettings()
}

private fun onTabSelected(viewModel: ForeignPropertyViewModel, tab: String) {
  // The model's active tab is the single source of truth for the tab row. TabsPanel reads it back
  // through activeTab to place the indicator.
  viewModel.setActiveTab(tab)
}

private fun onTextChange(viewModel: ForeignPropertyViewModel, text: String) {
  viewModel.updateText(text)
}

private fun clearNotice(viewModel: ForeignPropertyViewModel) {
  // Sets the notice to an empty string on the model.
  viewModel.setNotice("")
}

private fun onItsaStatusChosen(
  viewModel: ForeignPropertyViewModel,
  ninoState: State<String>,
  taxYearState: State<String>,
  detail: IndividualItsaStatus.StatusDetail,
) {
  // Wraps the single chosen detail in a status with one element whose first field is an empty
  // string. The status is saved under the nino and tax year values read at the time of the call,
  // not when the lambda was built.
  val status = IndividualItsaStatus(listOf(IndividualItsaStatus.ItsaStatusElement("", listOf(detail))))
  viewModel.getItsaRepository().saveItsaStatus(ninoState.value, taxYearState.value, status)
}

private fun onAction(viewModel: ForeignPropertyViewModel, action: UiAction) {
  // The value passed in comes from the Test Settings panel's create-business callback.
  viewModel.createTestBusiness(action)
}

private fun onRefresh(viewModel: ForeignPropertyViewModel) {
  viewModel.refresh()
}

private fun onChangePeriodsRequest(
  returns: List<IEReturnDetail>,
  viewModel: ForeignPropertyViewModel,
  periodsDialogState: MutableState<Boolean>,
) {
  // Needs a non-empty returns list. TabsPanelContent offers this callback only when the list is
  // non-empty. Only the first return's start is checked: if it starts later than now, a message is
  // shown; otherwise the quarters dialog flag is set.
  if (DateFormatter.toMillis(returns[0].periodStartIso) > System.currentTimeMillis()) {
    viewModel.showMessage("You cannot change accounting periods until the new tax year has started.")
  } else {
    setPeriodsDialogShown(periodsDialogState, true)
  }
}

private fun onReturnSelected(
  gw: ForeignPropertyViewModel,
  onOpenReturn: (IEReturnProcessData) -> Unit,
  summary: BusinessSummary,
  sessionState: State<UserSession?>,
  primaryState: State<String>,
  selectedTabState: State<String>,
  detail: IEReturnDetail,
) {
  // The fourth quarter can only be filed with a current subscription
  if ((!gw.isDemoMode() || FeatureFlags.isSubscriptionRequired()) && detail.quarter == 4) {
    // A missing session, a null plan flag and false all fail this test. For example, outside demo
    // mode a quarter-4 detail with no session stops here with the message. In demo mode with the
    // subscription flag off, this whole check is skipped.
    if (sessionState.value?.hasValidPlan != true) {
      gw.showMessage("You need a current subscription to file for quarter 4.")
      return
    }
  }
  // In demo mode the start-date check is skipped, so a future period goes on to the
  // fulfilled-or-override test. A detail that is neither fulfilled nor overridable gets no message
  // and opens nothing.
  if (!gw.isDemoMode() && DateFormatter.toMillis(detail.periodStartIso) > System.currentTimeMillis()) {
    gw.showMessage("You cannot prepare the return before the period has started.")
  } else if (detail.isFulfilled || gw.canOverride()) {
    // primaryState is the nino state and selectedTabState is the active-tab state, as
    // TabsPanelContent passes them.
    onOpenReturn(IEReturnProcessData(primaryState.value, selectedTabState.value, summary, detail))
  }
}

private fun onBusinessIdSelected(onSelect: (String) -> Unit, summary: BusinessSummary) {
  // Passes only the business id on, not the whole summary.
  onSelect(summary.businessId)
}


private fun onForeignPropertySummaryOpen(
  viewModel: ForeignPropertyViewModel,
  onOpen: (BusinessProcessData) -> Unit,
  summary: BusinessSummary,
  submissionState: State<ForeignPropertySubmission?>,
  taxYearState: State<String>,
  returns: List<ForeignPropertyDetail>,
) {
  // Opens only when the foreign annual submission has loaded or the model allows an override, and
  // it passes the foreign property returns. openForeignPropertySummary below opens unconditionally
  // and without the returns.
  if (submissionState.value != null || viewModel.canOverride()) {
    onOpen(BusinessProcessData(summary, taxYearState.value, returns))
  }
}

private fun openForeignPropertySummary(onOpen: (BusinessProcessData) -> Unit, summary: BusinessSummary, taxYearState: State<String>) {
  onOpen(BusinessProcessData(summary, taxYearState.value))
}

private fun onForeignPropertyBusinessClick(onClick: (BusinessSummary) -> Unit, summary: BusinessSummary) {
  onClick(summary)
}

private fun onForeignPropertyCalculationSelected(
  onJourneyButton: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
  calculationSummary: BusinessSources.CalculationSummary?,
) {
  // All three calculation helpers log the calculation id, which appears as "null" when there is no
  // summary, and tag the journey with their own income source type.
  Log.i { "Selected BS Adjustable Summary with cid ${calculationSummary?.calculationId}" }
  onJourneyButton(IncomeSourceType.ForeignProperty, calculationSummary)
}

private fun onForeignPropertyValueChange(viewModel: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  // The three value-change helpers all call updateBusiness. TabsPanelContent wraps them so that a
  // null value is dropped before it gets here.
  viewModel.updateBusiness(summary, value)
}


private fun onUkPropertySummaryOpen(
  viewModel: ForeignPropertyViewModel,
  onOpen: (BusinessProcessData) -> Unit,
  summary: BusinessSummary,
  allowancesState: State<UkPropertyAllowAndAdjust?>,
  taxYearState: State<String>,
) {
  // Opens only when the UK property allow-and-adjust data has loaded or an override is allowed.
  if (allowancesState.value != null || viewModel.canOverride()) {
    onOpen(BusinessProcessData(summary, taxYearState.value))
  }
}

private fun openUkPropertySummary(onOpen: (BusinessProcessData) -> Unit, summary: BusinessSummary, taxYearState: State<String>) {
  // Opens with the summary and the tax year read at click time, with no check.
  onOpen(BusinessProcessData(summary, taxYearState.value))
}

private fun onUkPropertyBusinessClick(onClick: (BusinessSummary) -> Unit, summary: BusinessSummary) {
  // Passes the whole summary to the screen's loss-and-claim callback.
  onClick(summary)
}

private fun onUkPropertyCalculationSelected(
  onJourneyButton: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
  calculationSummary: BusinessSources.CalculationSummary?,
) {
  Log.i { "Selected BS Adjustable Summary with cid ${calculationSummary?.calculationId}" }
  onJourneyButton(IncomeSourceType.UkProperty, calculationSummary)
}

private fun onUkPropertyValueChange(viewModel: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  viewModel.updateBusiness(summary, value)
}


private fun onSelfEmploymentSummaryOpen(
  viewModel: ForeignPropertyViewModel,
  onOpen: (BusinessProcessData) -> Unit,
  summary: BusinessSummary,
  submissionState: State<AdjustmentsState?>,
  taxYearState: State<String>,
) {
  // Opens only when the self-employment adjustments have loaded or an override is allowed.
  if (getSelfEmploymentSubmission(submissionState) != null || viewModel.canOverride()) {
    onOpen(BusinessProcessData(summary, taxYearState.value))
  }
}

private fun openSelfEmploymentSummary(onOpen: (BusinessProcessData) -> Unit, summary: BusinessSummary, taxYearState: State<String>) {
  onOpen(BusinessProcessData(summary, taxYearState.value))
}

private fun onSelfEmploymentBusinessClick(onClick: (BusinessSummary) -> Unit, summary: BusinessSummary) {
  onClick(summary)
}

private fun onSelfEmploymentCalculationSelected(
  onJourneyButton: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
  calculationSummary: BusinessSources.CalculationSummary?,
) {
  Log.i { "Selected BS Adjustable Summary with cid ${calculationSummary?.calculationId}" }
  onJourneyButton(IncomeSourceType.SelfEmployment, calculationSummary)
}

private fun onSelfEmploymentValueChange(viewModel: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  viewModel.updateBusiness(summary, value)
}

private fun onPeriodsOfAccountChange(viewModel: ForeignPropertyViewModel, summary: BusinessSummary, periods: PeriodsOfAccount) {
  // Only the self-employment branch builds callbacks for this helper and for
  // onBusinessDetailChange below.
  viewModel.updatePeriodsOfAccount(summary, periods)
}

private fun onBusinessDetailChange(viewModel: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  viewModel.updateBusinessDetail(summary, value)
}


private fun dismissPeriodsDialog(periodsDialogState: MutableState<Boolean>) {
  // The quarters dialog's dismiss clears the same flag through a remembered lambda. This helper is
  // another route to the same write.
  setPeriodsDialogShown(periodsDialogState, false)
}

private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

private fun getBusinessSummary(state: State<BusinessSummary>): BusinessSummary = state.value

/**
 * Returns null until the model has a selected business. Several business-tab callbacks are offered
 * only when this is non-null.
 */
private fun getSelectedBusiness(state: State<BusinessDetailExtended?>): BusinessDetailExtended? = state.value

private fun isPeriodsDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPeriodsDialogShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

/**
 * This slot holds the optional change-periods callback from the moment it is built until the
 * panels read it in the same composition.
 */
private fun getCallback(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun setCallback(state: MutableState<(() -> Unit)?>, callback: (() -> Unit)?) {
  state.value = callback
}

/**
 * A non-null value is what allows onSelfEmploymentSummaryOpen to open without an override.
 */
private fun getSelfEmploymentSubmission(state: State<AdjustmentsState?>): AdjustmentsState? = state.value

/**
 * Chooses the content for the active tab by its name: "Home" exactly, any name that starts with
 * "Agent", then "Income Tax", "VAT" and "Test Settings" exactly. Every other name goes to the
 * business branch. For example, "Agent 2" shows the agent panel, while an unlisted name shows a
 * business panel once loading allows it. Callbacks are built with remember and keyed on what they
 * capture, so the panels get stable lambdas until one of those inputs changes.
 */
@Composable
private fun TabsPanelContent(
    appModel: ForeignPropertyViewModel,
    onSelectDataSource: () -> Unit,
    onManageAccounts: () -> Unit,
    ninoState: State<String>,
    taxYearState: State<String>,
    loadState: State<ForeignPropertyViewModel.LoadState>,
    userSessionState: State<UserSession?>,
    onSummarySelected: (IEReturnProcessData) -> Unit,
    activeTabState: State<String>,
    onSelectViewMode: (Int) -> Unit,
    onBusinessSelected: (String) -> Unit,
    foreignSubmissionState: State<ForeignPropertySubmission?>,
    onOpenSummary: (BusinessProcessData) -> Unit,
    onOpenAdjustable: (BusinessProcessData) -> Unit,
    onNotify: (BusinessSummary) -> Unit,
    onAdjustableSelected: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
    allowAndAdjustState: State<UkPropertyAllowAndAdjust?>,
    activeAccountState: State<ActiveAccount?>,
    niState: State<NiReturnsState?>,
    vatState: State<VatAccountState?>,
    pairListState: State<List<FilePair>>,
    onObligationPicked: (FinalDeclarationObligations.Obligation) -> Unit,
    taxCalcState: State<TaxCalculations?>,
    lossesMapState: State<Map<String, LossesAndClaims>?>,
    businessSourcesState: State<BusinessSources?>,
    viewModeState: MutableIntState,
    businessDetailState: MutableState<BusinessDetail?>,
    columnScope: ColumnScope
) {
    val activeTab: String = activeTabState.value
    if (activeTab == "Home") {

        val sessionVal = getUserSession(userSessionState)
        val accountVal: ActiveAccount? = getActiveAccount(activeAccountState)
        val niVal = getNiReturnsState(niState)
        val vatVal = getVatAccountState(vatState)
        val isTestMode: Boolean = appModel.isTestMode();
        val listVal  = getFilePairs(pairListState)
        // Keyed only on appModel, so these lambdas keep the same identity across recompositions
        // and are rebuilt only when a different model is passed in.
        val onLogout = remember(appModel){ { appModel.logOut() } }
        val onSelectTab = remember(appModel){ {it:String -> appModel.updateScreenStatus(it) } }
        val onSelectNewTaxYear = remember(appModel){ {it:String -> appModel.setTaxYear(it) } }
        val onLogoutAgent = remember(appModel){ {appModel.logoutAgentClient()} }
        UserTabPanel(
            sessionVal,
            accountVal,
            niVal,
            vatVal,
            isTestMode,
            listVal,
            onLogout,
            onSelectTab,
            onSelectDataSource,
            onSelectNewTaxYear,
            onManageAccounts,
            onLogoutAgent
        )
    } else {
        if (activeTabState.value.startsWith("Agent")) {
            AgentTabPanel(appModel, getActiveAccount(activeAccountState), appModel.isTestMode())
        } else {
            if (activeTab == "Income Tax") {
                val accountVal = getActiveAccount(activeAccountState)
                // When there is no active account, the Income Tax tab draws nothing.
                if (accountVal != null) {
                    val taxCalculations = getTaxCalculations(taxCalcState)
                    val niReturns = getNiReturnsState(niState)
                    // finalObligations is null when the NI returns state has not loaded.
                    IncomeTaxTabPanel(appModel, accountVal, taxCalculations, niReturns?.finalObligations, onObligationPicked)
                }
            } else {
                if (activeTab == "VAT") {
                    VatTabPanel(appModel)
                } else {
                    if (activeTab == "Test Settings") {
                        val sessionVal = getUserSession(userSessionState)
                        val accountVal = getActiveAccount(activeAccountState)
                        // The keys include ninoState and taxYearState because the lambda captures
                        // them. A new state object must produce a new lambda.
                        val onStatusChange = remember(appModel,ninoState,taxYearState){ {it:IndividualItsaStatus.StatusDetail ->
                            onItsaStatusChosen(appModel,ninoState,taxYearState,it)
                        } }
                        // Both lambdas are keyed on the model alone. The business form is passed
                        // on to createTestBusiness through onAction.
                        val onCreateTestBusiness = remember(appModel){{it:BusinessDetailsForm -> onAction(appModel,it)}}
                        val onRefresh = remember(appModel){{onRefresh(appModel)}}
                        testSettingsTabPanel(sessionVal,accountVal,onManageAccounts,onStatusChange,onCreateTestBusiness,onRefresh)
                    } else {
                        // The flag and its effect are remembered inside this branch. Moving
                        // between two business tabs keeps the timer running, but going to another
                        // tab and coming back starts a new 20-second wait.
                        val loadingTimedOut = remember{ mutableStateOf(false) }
                        // LaunchedEffect(Unit) starts once each time the branch enters composition
                        // and is cancelled when it leaves, so the flag is never written after the
                        // branch is gone.
                        LaunchedEffect(Unit){loadEffect(loadingTimedOut,loadState)}
                        // Business tabs wait until loading has finished or failed
                        if (loadingTimedOut.value||getLoadState(loadState)==ForeignPropertyViewModel.LoadState.LOADED||getLoadState(loadState)==ForeignPropertyViewModel.LoadState.FAILED){
                            val summaryVal = appModel.businessSummary.collectAsState(null)
                            val selectedBusinessState = appModel.selectedBusinessState.collectAsState(null)
                            val summary = summaryVal.value
                            // collectAsState(null) starts from null until the flow emits. While
                            // the summary is null, this return skips the panels and the quarters
                            // dialog for this composition, and a later emission recomposes.
                            if (summary==null) return
                            val lossesMap = lossesMapState.value
                            // Losses are looked up by business id. The result is null when the map
                            // has not loaded or has no entry for this business.
                            val lossesAndClaims =  lossesMap?.get(summary.businessId)
                            val selectedBusiness = getSelectedBusiness(selectedBusinessState)
                            val returnsVal = getNiReturnsState(niState)
                            // For example, a returned [a, null, b] becomes [a, b], and a missing
                            // NI returns state gives an empty list.
                            var filtValues = returnsVal?.getIEDetailsToShow(summary.uniqueDescription)
                            if (filtValues==null) filtValues=listOf()
                            val realFiltValues = filtValues.filterNotNull()
                            val periodsDialogShown = remember{ mutableStateOf(false) }
                            val callbackVal =  remember{ mutableStateOf<(()->Unit)?>(null) }
                            // Changing periods is offered only when the list is non-empty, which
                            // also protects returns[0] in onChangePeriodsRequest, the first return
                            // is open, the dialog is not already showing and a business is
                            // selected. Otherwise the panels get null.
                            val onChangePeriods = if (realFiltValues.isNotEmpty()&&realFiltValues[0].isOpen&&!isPeriodsDialogShown(periodsDialogShown)&&selectedBusiness!=null) {
                                remember(realFiltValues,appModel){{onChangePeriodsRequest(realFiltValues,appModel,periodsDialogShown)}}
                            } else null
                            // Rewritten on every composition, so the getCallback calls below read
                            // the callback that was just built.
                            setCallback(callbackVal,onChangePeriods)
                            
                            // summary is a key, so choosing a different summary gives a lambda bound
                            // to that summary.
                            val onPrepareSubmission = remember(appModel,onSummarySelected,summary,userSessionState,ninoState,activeTabState){{it:IEReturnDetail?-> if (it != null) onReturnSelected(appModel,onSummarySelected,summary,userSessionState,ninoState,activeTabState,it)}}
                            val sourcesVal = getBusinessSources(businessSourcesState)
                            // Keeps only the sources whose business id matches this summary and
                            // flattens their calculation summaries. Missing sources give an empty
                            // list.
                            val matchingSources = sourcesVal?.getBusinessSources()?.filter {it.businessId==summary.businessId}?: listOf()
                            val summaryList = matchingSources.flatMap { it.getSummaries() }
                            val typeStr = summary.typeOfBusiness
                            // typeOfBusiness chooses the panel. "foreign-property" and
                            // "uk-property" have their own panels, and any other value uses
                            // BusinessTabPanel with the self-employment handlers.
                            if (typeStr=="foreign-property") {
                                val fpDetails = returnsVal?.foreignPropertyDetails?:listOf()
                                val viewMode = getViewMode(viewModeState);
                                val taxYear = taxYearState.value
                                val fpAnnualSubmission = foreignSubmissionState.value
                                val onManageDetails = remember(onBusinessSelected,summary){{onBusinessIdSelected(onBusinessSelected,summary)}}
                                val onMakeQuartersChoice = getCallback(callbackVal)
                                // businessDetailState is not a key because it is the same
                                // remembered object for as long as TabsPanel stays in composition.
                                val onShowBusinessDetail = remember(selectedBusiness){{showBusinessDetail(selectedBusiness,businessDetailState)}}
                                // fpDetails is a key because the lambda passes that returns list
                                // on to onForeignPropertySummaryOpen.
                                val onSelectAllowAndAdjust = remember(onOpenSummary,appModel,summary,fpDetails,foreignSubmissionState,taxYearState){ {onForeignPropertySummaryOpen(appModel,onOpenSummary,summary,foreignSubmissionState,taxYearState,fpDetails)}}
                                val onTriggerAdjustableSummary = remember(onOpenAdjustable,summary,taxYearState){{openForeignPropertySummary(onOpenAdjustable,summary,taxYearState)}}
                                val onCreateLossAndClaim = remember(onNotify,summary){{onForeignPropertyBusinessClick(onNotify,summary)}}
                                val onSelectBSAdjustableSummary = remember(onAdjustableSelected){{it:BusinessSources.CalculationSummary?-> onForeignPropertyCalculationSelected(onAdjustableSelected,it)}}
                                val onChangeAccountingType = remember(appModel,summary){ {it:String?-> if (it != null) onForeignPropertyValueChange(appModel,summary,it)}}
                                ForeignPropertyTabPanel(viewMode,selectedBusiness,taxYear,
                                    realFiltValues,fpDetails,fpAnnualSubmission,lossesAndClaims,summaryList,
                                    onSelectViewMode,onManageDetails,onMakeQuartersChoice,onShowBusinessDetail,onPrepareSubmission,
                                    onSelectAllowAndAdjust,onTriggerAdjustableSummary,onCreateLossAndClaim,onSelectBSAdjustableSummary,onChangeAccountingType)
                            } else {
                                if (typeStr=="uk-property") {
                                    val viewMode = getViewMode(viewModeState);
                                    val taxYear = taxYearState.value
                                    val ukpAnnualAllowAndAdjust = allowAndAdjustState.value
                                    val onMakeQuartersChoice = getCallback(callbackVal)
                                    val onShowBusinessDetail = remember(selectedBusiness){{showBusinessDetail(selectedBusiness,businessDetailState)}}
                                    val onSelectAllowAndAdjust = remember(appModel,onOpenSummary,summary,allowAndAdjustState,taxYearState){ {onUkPropertySummaryOpen(appModel,onOpenSummary,summary,allowAndAdjustState,taxYearState)}}
                                    val onTriggerAdjustableSummary = remember(onOpenAdjustable,summary,taxYearState){{openUkPropertySummary(onOpenAdjustable,summary,taxYearState)}}
                                    val onCreateLossAndClaim = remember(onNotify,summary){{onUkPropertyBusinessClick(onNotify,summary)}}
                                    val onSelectBSAdjustableSummary = remember(onAdjustableSelected){{it:BusinessSources.CalculationSummary?-> onUkPropertyCalculationSelected(onAdjustableSelected,it)}}
                                    val onChangeAccountingType = remember(appModel,summary){ {it:String?-> if (it != null) onUkPropertyValueChange(appModel,summary,it)}}
                                    UkPropertyTabPanel(viewMode,selectedBusiness,taxYear,
                                        realFiltValues,ukpAnnualAllowAndAdjust,lossesAndClaims,summaryList,
                                        onSelectViewMode,onMakeQuartersChoice,onShowBusinessDetail,onPrepareSubmission,
                                        onSelectAllowAndAdjust,onTriggerAdjustableSummary,onCreateLossAndClaim,onSelectBSAdjustableSummary,onChangeAccountingType)
                                } else {
                                    // Collected only on this path, so the selection flow has a
                                    // subscriber only while a self-employment panel is showing.
                                    val seAnnualAllowAndAdjustState = appModel.selectionState.collectAsState(null)
                                    val viewMode = getViewMode(viewModeState);
                                    val taxYear = taxYearState.value
                                    val seAnnualAllowAndAdjust = seAnnualAllowAndAdjustState.value
                                    val onMakeQuartersChoice = getCallback(callbackVal)
                                    val onShowBusinessDetail = remember(selectedBusiness){{showBusinessDetail(selectedBusiness,businessDetailState)}}
                                    val onSelectAllowAndAdjust = remember(seAnnualAllowAndAdjustState,appModel,onOpenSummary,summary,taxYearState){ {onSelfEmploymentSummaryOpen(appModel,onOpenSummary,summary,seAnnualAllowAndAdjustState,taxYearState)}}
                                    val onTriggerAdjustableSummary = remember(onOpenAdjustable,summary,taxYearState){{openSelfEmploymentSummary(onOpenAdjustable,summary,taxYearState)}}
                                    val onCreateLossAndClaim = remember(onNotify,summary){{onSelfEmploymentBusinessClick(onNotify,summary)}}
                                    val onSelectBSAdjustableSummary = remember(onAdjustableSelected){{it:BusinessSources.CalculationSummary?-> onSelfEmploymentCalculationSelected(onAdjustableSelected,it)}}
                                    val onChangeAccountingType = remember(appModel,summary){ {it:String?-> if (it != null) onSelfEmploymentValueChange(appModel,summary,it)}}
                                    // Only this panel receives periods-of-account and
                                    // late-accounting-date-rule callbacks.
                                    val onChangePeriodsOfAccount = remember(appModel,summary){{it:PeriodsOfAccount-> onPeriodsOfAccountChange(appModel,summary,it)}}
                                    val onChangeLateAccountingDateRule = remember(appModel,summary){{it:String-> onBusinessDetailChange(appModel,summary,it)}}
                                    BusinessTabPanel(viewMode, selectedBusiness,taxYear,
                                        realFiltValues, seAnnualAllowAndAdjust,lossesAndClaims,summaryList,
                                        onSelectViewMode,onMakeQuartersChoice,onShowBusinessDetail,onPrepareSubmission,
                                        onSelectAllowAndAdjust,onTriggerAdjustableSummary,onCreateLossAndClaim,onSelectBSAdjustableSummary,onChangeAccountingType, onChangePeriodsOfAccount, onChangeLateAccountingDateRule)
                                }
                            }
                            // The dialog is drawn after the panel, and only with a selected
                            // business, because the chosen quarter type is applied to that
                            // business's detail.
                            if (isPeriodsDialogShown(periodsDialogShown)&&selectedBusiness!=null) {

                                val businessDetail = selectedBusiness.businessDetail
                                // Rebuilt when the selected business changes, so the choice goes
                                // to the business that is current when the dialog opens.
                                val onSelectNewQuarterChoice = remember(appModel,selectedBusiness){{it:String-> applyQuarterlyPeriodType(appModel,selectedBusiness,it)}}
                                // No keys are needed because periodsDialogShown is the same remembered
                                // object for as long as this composition lives.
                                val onDismiss = remember() {{setPeriodsDialogShown(periodsDialogShown, false)}}
                                QuartersChoiceDialog(businessDetail,onSelectNewQuarterChoice, onDismiss)
                            }

                        } else {
                            // The raw load state is passed on so the message matches the current
                            // phase.
                            LoadingScreen(getLoadState(loadState))
                        }
                    }
                }
            }

        }

    }
}

// Passes the entered password on to the dialog's confirm callback.
private fun invokeWithText(function: (String) -> Unit, state: MutableState<String>) {
    // Reads the state at click time, so onSave gets the text as it stands when OK is pressed.
    function(readText(state))
}

private fun updateText(state: MutableState<String>, text: String) {
    // updateText and writeText are the field's only write path. readText is its only read path.
    writeText(state, text)
}

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

@Composable
private fun PasswordConfirmButton(function: (String) -> Unit, state: MutableState<String>) {
    // isBlank is true both for "" and for whitespace-only text such as "  ", so OK stays disabled
    // until a non-space character is typed.
    Button(
        onClick = { invokeWithText(function, state) },
        enabled = !readText(state).isBlank(),
    ) { Text("OK") }
}

@Composable
private fun CancelButton(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
    ) { Text("Cancel") }
}

@Composable
private fun PasswordFileForm(fileName: String, state: MutableState<String>) {
    Column {
        Text("The file $fileName is encrypted. Please enter the password:")
        Spacer(Modifier.height(8.dp))
        // The field is controlled by state: each keystroke writes through updateText, which
        // recomposes the field with the masked new text.
        OutlinedTextField(
            value = readText(state),
            onValueChange = { updateText(state, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
    }
}

/** Shows the selected business's detail report. */
private fun showBusinessDetail(selected: BusinessDetailExtended?, detailState: MutableState<BusinessDetail?>) {
  // A null selection writes null, so the detail dialog does not appear.
  detailState.value = selected?.businessDetail
}

/** The quarterly period type chosen in the quarters dialog ("standard" or "calendar"). */
private fun applyQuarterlyPeriodType(viewModel: ForeignPropertyViewModel, selected: BusinessDetailExtended, choice: String) {
  // Passes the underlying businessDetail, not the extended wrapper, to the model.
  viewModel.setQuarterlyPeriodType(selected.businessDetail, choice)
}

/**
 * After 20 seconds the business panels show even if loading has neither finished nor failed, as
 * the other tabs stop waiting.
 */
private suspend fun loadEffect(enabled: MutableState<Boolean>, loadState: State<ForeignPropertyViewModel.LoadState>) {
  // The delay suspends. If the branch leaves composition first, the effect is cancelled here and
  // the flag is never set.
  delay(20.seconds)
  enabled.value = true
}

/** Asks the model for the authority over the active account (the Government Gateway sign-in). */
private fun launchGwLoad(scope: CoroutineScope, viewModel: ForeignPropertyViewModel) {
  // launch returns at once. The connect call runs inside the given scope, which belongs to the id
  // dialog.
  scope.launch { viewModel.sessionManager.connect(true) }
}

/** The menu's "Reset HMRC Authority". */
private fun resetHmrcAuthority(viewModel: ForeignPropertyViewModel) {
  // resetSession is a model call. Apart from this call, the menu keeps no state of its own here.
  viewModel.resetSession()
}

/**
 * These extension helpers are one-line reads or writes of value. setShown, setShowDialog and
 * setShowMenu all make the same assignment.
 */
private fun State<String>.readFileName(): String = value

private fun MutableState<String>.readPassword(): String = value

private fun MutableState<String>.setPassword(text: String) {
  value = text
}

private fun MutableState<Boolean>.setShown(shown: Boolean) {
  value = shown
}

private fun MutableState<Boolean>.setShowDialog(show: Boolean) {
  value = show
}

private fun MutableState<Boolean>.setShowMenu(show: Boolean) {
  value = show
}

/**
 * On the JVM this extension and the top-level setCounterValue(state, value) would have the same
 * signature, taking a MutableIntState and an Int. The JvmName keeps them apart.
 */
@JvmName("setCounterValueOf")
private fun MutableIntState.setCounterValue(index: Int) {
  intValue = index
}
