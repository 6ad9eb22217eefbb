package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus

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
    onSelectBSAdjustableSummary: (IncomeSourceType, Calculations.CalculationSummary) -> Unit,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit,
) {

    val uiState by appModel.uiState.collectAsState()
    val headerTitle by appModel.headerTitle.collectAsState()
    val subtitle by appModel.subtitle.collectAsState()
    val screenState by appModel.screenState.collectAsState()
    val clientSelection by appModel.clientSelection.collectAsState()

    val niReturnsState by appModel.niReturnsState.collectAsState()
    val vatAccountState by appModel.vatAccountState.collectAsState()
    val filePairs by appModel.filePairs.collectAsState()
    val calculations by appModel.taxCalculations.collectAsState()
    val taxYearsState by appModel.taxYears.collectAsState()
    val eosState by appModel.eosState.collectAsState()
    val showIdDialog = remember { mutableStateOf(false) }
    val openSettingsDialog = remember { mutableStateOf(false) }
    val availableNames by appModel.availableNames.collectAsState()
    val activeTab by appModel.queryFlow.collectAsState()
    val panelState by appModel.panelState.collectAsState()
    val summaryState by appModel.summaryState.collectAsState()

    val sessionManager: SessionManager = appModel.sessionManager
    val hardwareKey by sessionManager.itsaStatusResult.collectAsState()
    val navigator: AppNavigator = appModel.navigator
    val currentScreen by navigator.currentScreen.collectAsState()

    // TabsPanelContent receives the state holder itself so it can set a business. A non-null value
    // shows BusinessDetailDialog, and dismissing the dialog clears it.
    val selected = remember { mutableStateOf<BusinessDetail?>(null) }
    val showHardwareKeyDialog = remember { mutableStateOf(false) }
    // This is local to the panel and separate from the highlighted tab, which follows activeTab.
    // It starts at 0 and is changed only through onSelectedTabIndexChange.
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    val onSelectedTabIndexChange = { index: Int ->
        selectedTabIndex = index
    }

    if (currentScreen.isNotEmpty()) {
        // This is remembered inside the branch, so the error text is kept only while currentScreen
        // stays non-empty. It starts from an empty string each time the branch is entered again.
        val tsubmitError = remember { mutableStateOf("") }
        onTabSubmit(currentScreen,
            onTabError = { onTabError(appModel, tsubmitError, currentScreen, it) },
            onTabSave = { onTabSave(appModel, currentScreen) }
        )
    }

    // The status dialog needs a non-null status, so a null result keeps it hidden even while the
    // toggle is on.
    val itsaStatus: IndividualItsaStatus? = hardwareKey?.getOrNull()

    // when the dialog toggle is ON, show the dialog if we have data
    if (showHardwareKeyDialog.value && itsaStatus != null) {
        ItsaStatusDialog(
            title = headerTitle,
            status = itsaStatus,
            onDismiss = { showHardwareKeyDialog.value = false }
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surface
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // indexOf returns -1 when the active tab is not among the available names, so the
            // index is raised to 0 and the first tab is highlighted instead.
            PrimaryTabRow(
                selectedTabIndex = availableNames.indexOf(activeTab).coerceAtLeast(0),
                modifier = Modifier.weight(0.9f)
            ) {
                tabsContent(availableNames, appModel, activeTab)
            }

            // onAccountLoaded is handed the dialog toggle so that loading an account can open the
            // status dialog.
            showMenuButtons(
                selectedActiveAccount = clientSelection,
                onAccountLoaded = { onAccountLoaded(clientSelection, appModel, showHardwareKeyDialog) },
                onTabClose = { onTabClose(appModel) },
                openDialog2 = { openDialog2(openSettingsDialog) },
                onEditAccount = { onEditAccount(showIdDialog) },
                onDelete = { onDelete(appModel) },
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
            // The arguments are passed by position, so their order must follow TabsPanelContent's
            // parameters. onSelectDataSource and onManageAccountDetails are both () -> Unit, so
            // swapping them would still compile.
            TabsPanelContent(
                appModel,
                onSelectDataSource,
                onManageAccountDetails,
                headerTitle,
                subtitle,
                screenState,
                uiState,
                onSelectIEReturn,
                activeTab,
                onSelectedTabIndexChange,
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
                selectedTabIndex = selectedTabIndex,
                selectedBusinessDetail = selected
            )
        }
    }

    selected.value?.let { detail: BusinessDetail ->
        BusinessDetailDialog(
            business = detail,
            onDismiss = { selected.value = null }
        )
    }

    if (showIdDialog.value) {
        // The scope belongs to this branch of the composition. It is cancelled when showIdDialog
        // turns false, so work launched through it stops when the dialog closes.
        val scope = rememberCoroutineScope()

        // The dialog gets the directory that holds the preferences, not the preferences path
        // itself.
        IdDialog(
            prefsPath = appModel.preferences.path.parent,
            onRequestGWLoad = { launchGwLoad(scope, appModel) },
            onClose = { showIdDialog.value = false }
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
