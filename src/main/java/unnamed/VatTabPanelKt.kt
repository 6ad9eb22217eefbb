package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.seconds
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatReturn

@Composable
fun VatTabPanel(appModel: ForeignPropertyViewModel) {
    val activeAccountState = appModel.activeAccount.collectAsState()
    val isSessionActive = appModel.isSessionActive
    val vatCustomerInfoState = appModel.vatCustomerInfo.collectAsState()
    val obligationsState = appModel.vatObligations.collectAsState()
    val paymentsState = appModel.vatPayments.collectAsState()
    val liabilitiesState = appModel.vatLiabilities.collectAsState()
    val penaltiesState = appModel.vatPenalties.collectAsState()
    // Keyed on the account id, so switching to another account closes any open return dialog.
    val dialogOpenState = remember(activeAccountState.value?.accountId) { mutableStateOf(false) }
    // This flag is never set back to false, so after the first timeout the spinner stays hidden
    // until the panel leaves composition.
    var loadingTimedOut by remember { mutableStateOf(false) }

    // Stop showing the loading indicator once the data has had 20 seconds to arrive
    LaunchedEffect(Unit) {
        // Runs once each time the panel enters composition. After 20 seconds the list is shown
        // even if some data is still null.
        delay(20.seconds)
        loadingTimedOut = true
    }

    // All six values must be non-null for loading to count as finished.
    val dataMissing = activeAccountState.value == null || vatCustomerInfoState.value == null ||
        obligationsState.value == null || paymentsState.value == null ||
        liabilitiesState.value == null || penaltiesState.value == null

    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        if (dataMissing && !loadingTimedOut) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(64.dp))
                Spacer(modifier = Modifier.height(16.dp))
                Text("Loading VAT data...", fontSize = 18.sp)
            }
        } else {
            // The same state drives both the list and the scrollbar, so they scroll together.
            val listState = rememberLazyListState()
            // Content is capped at 1200dp wide. The list takes whatever width the scrollbar
            // leaves.
            Row(modifier = Modifier.widthIn(max = 1200.dp)) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    addPanelItems(
                        isSessionActive,
                        activeAccountState,
                        vatCustomerInfoState,
                        appModel,
                        dialogOpenState,
                        obligationsState,
                        liabilitiesState,
                        paymentsState,
                        penaltiesState
                    )
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.fillMaxHeight().padding(start = 8.dp)
                )
            }
        }
    }

    // Until the flow emits, the dialog sees a Pending state carrying the current session flag.
    val submissionState by appModel.submissionState.collectAsState(SubmissionState.Pending(appModel.isSessionActive))
    val accountId = activeAccountState.value?.accountId
    // Both conditions are needed. If no obligation has been selected, the dialog stays open in
    // state but nothing is drawn.
    if (dialogOpenState.value && accountId != null) {
        val selectedObligation by appModel.vatObligationFlow.collectAsState()
        val vatReturnSnapshot by appModel.vatReturnSnapshot.collectAsState()
        val vatReturn by appModel.vatReturn.collectAsState()
        val customerInfo by appModel.vatCustomerInfo.collectAsState()
        selectedObligation?.let { obligation ->
            ProcessVatReturnDialog(
                activeAccountState.value!!,
                customerInfo?.flatRateScheme != null,
                obligation,
                appModel.isSessionActive,
                activeAccountState.value?.isAgent ?: false,
                vatReturn,
                vatReturnSnapshot,
                submissionState,
                { errors -> reportErrors(appModel, errors) },
                { submitted -> submitReturn(appModel, accountId, submitted) },
                { closeDialog(appModel, dialogOpenState) }
            )
        }
    }

    val financialDetails by appModel.financialDetails.collectAsState()
    // The alert stays visible for as long as the model holds financial details. Both buttons go
    // through resetPenaltyDetail.
    financialDetails?.let { details ->
        AlertDialog(
            onDismissRequest = { resetPenaltyDetail(appModel) },
            confirmButton = {
                TextButton(onClick = { resetPenaltyDetail(appModel) }) {
                    Text("OK")
                }
            },
            title = { Text("Financial Detail") },
            text = { Text("Amount Due: ${details.amountDue}") }
        )
    }
}

private fun reportErrors(appModel: ForeignPropertyViewModel, errors: List<ErrorInfo>) {
    appModel.reportErrors(errors)
}

private fun submitReturn(
    appModel: ForeignPropertyViewModel,
    accountId: String?,
    vatReturn: VatReturn
) {
    // Throws NullPointerException on a null id. The dialog only passes the non-null id it
    // captured.
    accountId!!
    appModel.submitVatReturn(accountId, vatReturn)
}

private fun closeDialog(appModel: ForeignPropertyViewModel, dialogOpenState: MutableState<Boolean>) {
    // The close event is tracked before the dialog flag is cleared.
    appModel.gaTracker.trackScreenView("/pcit/ukvat/process-return/close")
    dialogOpenState.value = false
}

private fun resetPenaltyDetail(appModel: ForeignPropertyViewModel) {

        appModel.resetPenaltyDetail()

}

private fun LazyListScope.addPanelItems(
    isSessionActive: Boolean,
    clientSelectionState: State<ActiveAccount?>,
    vatCustomerInfoState: State<VatCustomerInfo?>,
    appModel: ForeignPropertyViewModel,
    dialogOpenState: MutableState<Boolean>,
    obligationsState: State<VatObligations?>,
    liabilitiesState: State<VatLiabilities?>,
    paymentsState: State<VatPayments?>,
    penaltiesState: State<VatPenalties?>
) {
    // Without a session, only the login section is listed.
    if (!isSessionActive) {
        item { VatLoginSection() }
    } else {
        val info = vatCustomerInfoState.value
        // No items are added while customer info is null, so the list stays empty.
        if(info != null) {
            // Throws IllegalStateException if customer info has arrived but no account is active.
            val account = checkNotNull(clientSelectionState.value)
            item {
                VatOverviewSection(vatCustomerInfoState, appModel)
            }
            item {
                VatDetailsSection(dialogOpenState = dialogOpenState, gaEvents = appModel.gaEvents, account = account) {
                    appModel.gaTracker.trackScreenView("/pcit/ukvat/process-return")
                    // Selects the first obligation with status "O", or null if there is none. This
                    // requires obligations to be loaded, otherwise it throws NullPointerException.
                    appModel.vatObligationFlow.update { obligationsState.value!!.obligations.find { it.status == "O" } }
                }

            }
            item {
                VatLiabilitiesSection(info, liabilitiesState)
            }
            item {
                VatPaymentsSection(info, paymentsState)
            }
            item {
                VatFinancialPenaltySection(
                    account, info, obligationsState, penaltiesState, appModel)
            }
            item {
                VatLatePenaltySection(
                    account, info, obligationsState, penaltiesState, appModel)
            }

        }

    }

}
