/*
 * Builds a VAT tab in Compose from a view model's flows. VatTabPanel collects the account,
 * customer info, obligations, payments, liabilities and penalties, and shows a spinner while any
 * of them is null, for at most 20 seconds. It then fills a scrollable LazyColumn through
 * addPanelItems, where each item is a card holding a table whose header and data rows use matching
 * Row weights, so the columns line up. Clicking an obligation row, or Prepare Next Return, first
 * stores an obligation in the view model and then sets a shared dialog flag, which makes
 * VatTabPanel draw ProcessVatReturnDialog. A penalty's button hands its detail to the view model,
 * and a non-null financialDetails value shows an alert.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.awt.image.BufferedImage
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatPenalties
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatReturn
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.seconds
import androidx.compose.material3.Button
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.RowScope

/**
 * Wraps the registration summary in a full-width card with 4dp elevation. Card's content lambda
 * has a ColumnScope receiver, which is what allows renderCustomerInfoCard, a ColumnScope
 * extension, to be called here. A null vatCustomerInfo still draws the card, but its padded column
 * holds nothing.
 */
@Composable
fun VatCustomerInfoCard(vrn: String, vatCustomerInfo: VatCustomerInfo?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderCustomerInfoCard(vatCustomerInfo, vrn)
    }
}

/**
 * Has the same body as VatObligationsCard but builds the Card directly instead of going through
 * PanelCard. Clicks reach onSelectVatObligation through VatObligationTable unchanged.
 */
@Composable
fun ElevatedVatObligationsCard(vatObligations: List<VatObligations.VatObligation>,
                               onSelectVatObligation: (VatObligations.VatObligation) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderObligationsCard(vatObligations, onSelectVatObligation)
    }
}

/**
 * Builds the Card directly with the same width and elevation as PanelCard, then draws the payments
 * title and table.
 */
@Composable
fun ElevatedVatPaymentsCard(vatPayments: VatPayments) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderPaymentsCard(vatPayments)
    }
}

/**
 * An empty list gives only the message line, with no header row. Otherwise the header and one
 * VatPaymentRow per payment share the weights 0.5 and 0.5, so Amount and Received split the width
 * evenly.
 */
@Composable
fun VatPaymentsTable(payments: List<VatPayments.Payment>) {
    if (payments.isEmpty()) {
        Text("No VAT payments", fontSize = 18.sp)
    } else {
            Box(modifier = Modifier
                .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Every row is drawn at once in a plain Column; it scrolls only as part of the
            // enclosing LazyColumn item.
            Column(modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                   verticalArrangement = Arrangement.spacedBy(4.dp))
            {
                VatPaymentTitleRow()
                for (payment in payments) {
                    VatPaymentRow(payment)
                }
            }
        }
    }
}

/**
 * Follows VatPaymentsTable: an empty list shows only the message, and a non-empty one shows a
 * header and then one VatLiabilityRow per liability.
 */
@Composable
fun VatLiabilitiesTable(
    liabilities: List<VatLiabilities.Liability>
) {
    if (liabilities.isEmpty()) {
        Text(text = "No VAT liabilities", fontSize = 18.sp)
    } else {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top=0.dp, end=16.dp, bottom=0.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Header and rows must keep the same five weights (0.2, 0.2, 0.15, 0.15, 0.15).
                // These total 0.85, and Row divides space by each weight over that total, so
                // Period gets 0.2 / 0.85 ≈ 23.5% of the width and each money or date column about
                // 17.6%.
                VatLiabilityTitleRow()
                liabilities.forEach { VatLiabilityRow(it) }
            }
        }
    }
}

/**
 * Column labels for VatLiabilityRow. Each label's alignment (End for the two amounts, Center for
 * the due date) matches the cell below it.
 */
@Composable
fun VatLiabilityTitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Period", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Type", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Original", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Text("Outstanding", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Text("Due", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun VatLiabilityRow(liability: VatLiabilities.Liability) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = liability.period,
            modifier = Modifier.weight(0.2f)
        )

        Text(
            text = liability.type,
            modifier = Modifier.weight(0.2f)
        )

        // String.format uses the default locale, so the decimal separator follows that locale. A
        // value of 1234.5 prints as £1234.50, with no grouping separator because the pattern has
        // none.
        Text(
            text = String.format("£%.2f", liability.originalAmount),
            modifier = Modifier.weight(0.15f),
            textAlign = TextAlign.End
        )

        // A null outstanding amount shows "-" in normal weight. A positive one such as 12.0 shows
        // £12.00 in bold. An amount of 0.0 prints £0.00 in normal weight, because the bold test is
        // strictly greater than zero.
        Text(
            text = liability.outstandingAmount?.let { String.format("£%.2f", it) } ?: "-",
            modifier = Modifier.weight(0.15f),
            fontWeight = if (liability.outstandingAmount != null && liability.outstandingAmount > 0)
                FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End
        )

        // DateFormatter.formatDate is called only for a non-null due date; a null date shows "-".
        Text(
            text = liability.due?.let { DateFormatter.formatDate(it) } ?: "-",
            modifier = Modifier.weight(0.15f),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Shows late payment penalties only. A null latePaymentPenalty and a null details list both
 * collapse to an empty list through orEmpty, which gives the message line. Otherwise each row's
 * Details button passes that row's detail to onGetPenaltyFinancialDetails.
 */
@Composable
fun VatPenaltiesCard(
    vatPenalties: VatPenalties,
    onGetPenaltyFinancialDetails: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Late Payment Penalties")
            val details = vatPenalties.latePaymentPenalty?.details.orEmpty()
            if (details.isEmpty()) Text("No VAT late payment penalties", fontSize = 18.sp)
            else updatePenaltyListPanel(details, onGetPenaltyFinancialDetails)
        }
    }
}

private fun readActiveAccountState(state: State<ActiveAccount?>): ActiveAccount? =
    state.value

private fun readCustomerInfoState(state: State<VatCustomerInfo?>): VatCustomerInfo? =
    state.value

private fun readObligationsState(state: State<VatObligations?>): VatObligations? =
    state.value

private fun readPaymentsState(state: State<VatPayments?>): VatPayments? =
    state.value

private fun readLiabilitiesState(state: State<VatLiabilities?>): VatLiabilities? =
    state.value

private fun readPenaltiesState(state: State<VatPenalties?>): VatPenalties? =
    state.value

private fun readFlagState(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggleState(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeToggleState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubmissionState(state: State<SubmissionState?>): SubmissionState? =
    state.value

private fun readObligationState(state: State<VatObligations.VatObligation?>): VatObligations.VatObligation? =
    state.value

private fun readReturnState(state: State<VatReturn?>): VatReturn? =
    state.value

private fun readReturnSnapshotState(state: State<VatReturn?>): VatReturn? =
    state.value

private fun readCustomerState(state: State<VatCustomerInfo?>): VatCustomerInfo? =
    state.value

private fun readFinancialDetailsState(state: State<VatFinancialDetails?>): VatFinancialDetails? =
    state.value

@Composable
private fun renderVatTabPanel(appModel: ForeignPropertyViewModel) {
    VatTabPanel(appModel)
}

@Composable
private fun ColumnScope.renderCustomerInfoCard(info: VatCustomerInfo?, vrn: String) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (info != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TitleLarge("VAT Registration")

            // vrn leads the line, so vrn = "123456789" shows "123456789 since " followed by the
            // formatted regDate.
            Text(
                "$vrn since ${DateFormatter.format(info.regDate)}",
            )

            // This line is added only for a non-null flatRateScheme; its start date goes through
            // DateFormatter.format, like regDate.
            info.flatRateScheme?.let { frs ->
                Text(
                    "Flat Rate Scheme since ${DateFormatter.format(frs.startDate)} as ${frs.categoryDescription}",
                )
            }
        }
        }
    }
}

@Composable
private fun renderCustomerInfoSection(vrn: String, info: VatCustomerInfo?) {
    VatCustomerInfoCard(vrn, info)
}

/**
 * Used by renderObligations. PanelCard supplies the card, and renderObligationsCard supplies the
 * title and the table.
 */
@Composable
fun VatObligationsCard(
    list: List<VatObligations.VatObligation>,
    onClick: (VatObligations.VatObligation) -> Unit) {
    PanelCard {
        renderObligationsCard(list, onClick)
    }
}

@Composable
private fun renderObligationsCard(
    list: List<VatObligations.VatObligation>,
    onClick: (VatObligations.VatObligation) -> Unit) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Obligations")
            VatObligationTable(
                obligations = list,
                onSelectObligation = onClick
           )
        }
}

/**
 * Drawn by renderPayments once payments are loaded.
 */
@Composable
fun VatPaymentsCard(payments: VatPayments) {
    PanelCard {
        renderPaymentsCard(payments)
    }
}

/**
 * Shared by VatPaymentsCard and ElevatedVatPaymentsCard. It passes only the payments list to the
 * table, which handles the empty case.
 */
@Composable
private fun renderPaymentsCard(payments: VatPayments) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Payments")
            VatPaymentsTable(payments.payments)
        }
}

/**
 * Drawn by renderLiabilities once liabilities are loaded.
 */
@Composable
fun VatLiabilitiesCard(liabilities: VatLiabilities) {
    PanelCard {
        renderLiabilitiesCard(liabilities)
    }
}

/**
 * Shared by VatLiabilitiesCard and ElevatedVatLiabilitiesCard. The table receives
 * liabilities.liabilities and shows its own empty message.
 */
@Composable
private fun renderLiabilitiesCard(liabilities: VatLiabilities) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Liabilities")
            VatLiabilitiesTable(liabilities.liabilities)
        }
}

/**
 * Entry composable for the tab. Each collectAsState call subscribes to a view model flow and
 * recomposes this function when that flow emits. isSessionActive is true only when an account
 * exists and its isAuthorised is true, so a null account and a false flag both give false.
 */
@Composable
fun VatTabPanel(appModel: ForeignPropertyViewModel) {
    val activeAccountState = appModel.activeAccount.collectAsState()
    val isSessionActive = activeAccountState.value?.isAuthorised == true
    val vatCustomerInfoState = appModel.vatCustomerInfo.collectAsState()
    val obligationsState = appModel.vatObligations.collectAsState()
    val paymentsState = appModel.vatPayments.collectAsState()
    val liabilitiesState = appModel.vatLiabilities.collectAsState()
    val penaltiesState = appModel.vatPenalties.collectAsState()
    // The state is keyed on the account id. When the active account changes to another id,
    // remember builds a fresh false state, so a dialog left open for one account is closed for the
    // next. The same state object is shared by the list items and the dialog code below.
    val dialogOpenState = remember(activeAccountState.value?.accountId) { mutableStateOf(false) }
    // Uses plain remember with no key, so the timeout survives recompositions and is reset only
    // when VatTabPanel leaves and re-enters the composition.
    var loadingTimedOut by remember { mutableStateOf(false) }

    // Stop showing the loading indicator once the data has had 20 seconds to arrive
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once each time the tab enters the composition. If the tab
        // leaves before 20 seconds pass, the coroutine is cancelled and the flag is not set.
        delay(20.seconds)
        loadingTimedOut = true
    }

    // True while any of the six states is still null. Example: with the account and customer info
    // present but vatPenalties null, the spinner stays for up to 20 seconds. After the timeout the
    // list is drawn anyway, and each section deals with its own null value.
    val dataMissing = activeAccountState.value == null || vatCustomerInfoState.value == null ||
        obligationsState.value == null || paymentsState.value == null ||
        liabilitiesState.value == null || penaltiesState.value == null

    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The spinner shows only while data is missing and the timeout has not passed. Once every
        // value is non-null the list appears at once, and once loadingTimedOut is true the list
        // appears even with gaps.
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
            // LazyColumn and VerticalScrollbar share one list state, so the bar both follows and
            // drives the same scroll position. The Row caps the width at 1200dp; the list takes
            // weight 1f and the bar takes whatever width it needs.
            val listState = rememberLazyListState()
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

    // collectAsState needs a starting value here. Until the flow emits, the dialog receives a
    // Pending state built with the current isTestMode.
    val submissionState by appModel.submissionState.collectAsState(SubmissionState.Pending(appModel.isTestMode))
    val accountId = activeAccountState.value?.accountId
    // The dialog needs three things: the flag set, an account id, and a selected obligation from
    // vatObligationFlow. If any of them is missing nothing is drawn, even though the flag may stay
    // true. The four collectAsState calls inside run only while the flag is set and an account id
    // exists.
    if (dialogOpenState.value && accountId != null) {
        val selectedObligation by appModel.vatObligationFlow.collectAsState()
        val vatReturnSnapshot by appModel.vatReturnSnapshot.collectAsState()
        val vatReturn by appModel.vatReturn.collectAsState()
        val customerInfo by appModel.vatCustomerInfo.collectAsState()
        // activeAccountState.value!! holds here because accountId was read from the same non-null
        // value in this composition. The flat-rate argument is true when the customer has any
        // flatRateScheme, and isAgent falls back to false. The three lambdas send printing,
        // submission and closing through the private helpers below.
        selectedObligation?.let { obligation ->
            ProcessVatReturnDialog(
                activeAccountState.value!!,
                customerInfo?.flatRateScheme != null,
                obligation,
                appModel.isTestMode,
                activeAccountState.value?.isAgent ?: false,
                vatReturn,
                vatReturnSnapshot,
                submissionState,
                { pages -> printPages(appModel, pages) },
                { submitted -> submitReturn(appModel, accountId, submitted) },
                { closeDialog(appModel, dialogOpenState) }
            )
        }
    }

    // Works separately from the return dialog. Whenever financialDetails is non-null, an alert
    // shows its amountDue, and both OK and a dismissal call resetPenaltyDetail on the view model.
    val financialDetails by appModel.financialDetails.collectAsState()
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

/**
 * Passes the rendered page images to the view model for printing.
 */
private fun printPages(appModel: ForeignPropertyViewModel, pages: List<BufferedImage>) {
    appModel.printPages(pages)
}

/**
 * The accountId!! statement throws NullPointerException when the id is null, so submitVatReturn is
 * never reached without an account id. VatTabPanel passes in the non-null id it captured when the
 * dialog was drawn.
 */
private fun submitReturn(
    appModel: ForeignPropertyViewModel,
    accountId: String?,
    vatReturn: VatReturn
) {
    accountId!!
    appModel.submitVatReturn(accountId, vatReturn)
}

/**
 * The order of steps: the close is tracked first, then the flag is cleared so VatTabPanel stops
 * drawing the dialog on its next recomposition, and then the view model publishes its current
 * state.
 */
private fun closeDialog(appModel: ForeignPropertyViewModel, dialogOpenState: MutableState<Boolean>) {
    appModel.gaTracker.trackScreenView("/pcit/ukvat/process-return/close")
    dialogOpenState.value = false
    appModel.publishCurrentState()
}

private fun resetPenaltyDetail(appModel: ForeignPropertyViewModel) {

        appModel.resetPenaltyDetail()

}

/**
 * Decides which list items appear. Without an authorised session, only the sign-in card is added.
 * With a session but no customer info yet, no items are added, so the list is empty. Otherwise
 * seven items are added in this order: overview, returns header, obligations, liabilities,
 * payments, late payment penalties and late submission penalties.
 */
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
    if (!isSessionActive) {
        item { VatLoginSection() }
    } else {
        val info = vatCustomerInfoState.value
        if(info != null) {
            // checkNotNull throws IllegalStateException when the account is null. isSessionActive
            // is computed from the same state and can be true only when that value is non-null.
            val account = checkNotNull(clientSelectionState.value)
            item {
                VatOverviewSection(vatCustomerInfoState, appModel)
            }
            item {
                // The lambda passed as onPrepareNext runs before VatDetailsSection sets the dialog
                // flag. It logs the screen view, then sets vatObligationFlow to the first
                // obligation whose status is "O", or to null when none matches; with null, the
                // flag is set but VatTabPanel draws no dialog. obligationsState.value!! throws if
                // obligations have not loaded.
                VatDetailsSection(dialogOpenState = dialogOpenState, gaEvents = appModel.gaEvents, account = account) {
                    appModel.gaTracker.trackScreenView("/pcit/ukvat/process-return")
                    appModel.vatObligationFlow.update { obligationsState.value!!.obligations.find { it.status == "O" } }
                }

            }
            // Clicking a row on this card stores that obligation and opens the same dialog that
            // Prepare Next Return opens.
            item { renderObligations(appModel, dialogOpenState, obligationsState, this) }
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

/**
 * Header for VatPaymentRow, with the same 0.5 weights and the same alignment per column (End for
 * Amount, Center for Received).
 */
@Composable
fun VatPaymentTitleRow() : Unit {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Amount",
            modifier = Modifier.weight(0.5f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )

        Text(
            text = "Received",
            modifier = Modifier.weight(0.5f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun VatPaymentRow(payment: VatPayments.Payment) : Unit {
    payment.let { p ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = String.format("\u00a3%.2f", p.amount),
                modifier = Modifier.weight(0.5f),
                textAlign = TextAlign.End
            )


            // The else branch parses as formatDate(d) ?: "-", so both a null received date and a
            // null result from formatDate show "-".
            p.received.let { d ->
                Text(
                    text = if (d == null) "-" else DateFormatter.formatDate(d) ?: "-",
                    modifier = Modifier.weight(0.5f),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Builds the Card directly with the same width and elevation as PanelCard, then draws the
 * liabilities title and table.
 */
@Composable
fun ElevatedVatLiabilitiesCard(vatLiabilities: VatLiabilities) : Unit {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderLiabilitiesCard(vatLiabilities)
    }
}

/**
 * Unlike the tables above, an empty details list still draws the header row. The six columns weigh
 * 0.2 + 5 × 0.15 = 0.95, so Period gets 0.2 / 0.95 ≈ 21% of the width and each other column about
 * 15.8%.
 */
@Composable
fun VatLateSubmissionPenaltiesTable(details: List<VatPenalties.LateSubmissionPenalty.Detail>) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Table Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Period", modifier = Modifier.weight(0.2f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Status",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Category",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Created", modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Charge",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "Outstanding",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
            }
            // Table Rows
            details.forEach { detail ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Period shows "from - to" only when both dates are present; with either one
                    // null it shows "N/A". The two null checks are what make the !! on each date
                    // hold.
                    Text(
                        text = if (detail.vatPeriodFrom != null && detail.vatPeriodTo != null) "${
                            DateFormats.DateFormatter.formatDate(
                                detail.vatPeriodFrom!!
                            )
                        } - ${DateFormats.DateFormatter.formatDate(detail.vatPeriodTo!!)}" else "N/A",
                        modifier = Modifier.weight(0.2f)
                    )
                    Text(text = detail.penaltyStatus ?: "-", modifier = Modifier.weight(0.15f))
                    Text(
                        text = detail.penaltyCategory ?: "-",
                        modifier = Modifier.weight(0.15f)
                    )
                    Text(
                        text = detail.penaltyCreationDate?.let {
                            DateFormats.DateFormatter.formatDate(
                                it
                            )
                        } ?: "-", modifier = Modifier.weight(0.15f)
                    )
                    Text(
                        text = detail.chargeAmount?.let { "£%.2f".format(it) } ?: "-",
                        modifier = Modifier.weight(0.15f),
                        textAlign = TextAlign.End
                    )
                    // A null outstanding amount counts as 0.0 in the weight test, so it shows "-"
                    // in normal weight; a value above zero is drawn bold.
                    Text(
                        text = detail.chargeOutstandingAmount?.let { "£%.2f".format(it) } ?: "-",
                        modifier = Modifier.weight(0.15f),
                        fontWeight = if ((detail.chargeOutstandingAmount ?: 0.0) > 0.0) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}

/**
 * The weights sum to exactly 1.00 (0.20 + 0.15 + 3 × 0.12 + 0.15 + 0.14). The billing dates,
 * status, posted amount and due date are used without null checks, while the paid and outstanding
 * amounts may be null and then show "-". VatPenaltiesCard reaches this table only with a non-empty
 * list.
 */
@Composable
fun VatLatePaymentPenaltiesTable(
    vatPenaltyDetails: List<VatPenalties.LatePaymentPenalty.VatPenaltyDetail>,
    onGetPenaltyFinancialDetails: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Column (
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Header
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Period", modifier = Modifier.weight(0.20f), fontWeight = FontWeight.Bold)
                Text("Status", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
                Text("Posted", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Paid", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Outstanding", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Due", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("Action", modifier = Modifier.weight(0.14f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            vatPenaltyDetails.forEach { detail ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${DateFormatter.formatDate(detail.principalChargeBillingFrom)} - ${DateFormatter.formatDate(detail.principalChargeBillingTo)}",
                        modifier = Modifier.weight(0.20f)
                    )
                    Text(
                        text = detail.penaltyStatus,
                        modifier = Modifier.weight(0.15f)
                    )
                    Text(
                        text = "£%.2f".format(detail.penaltyAmountPosted),
                        modifier = Modifier.weight(0.12f),
                        textAlign = TextAlign.End
                    )
                    Text(
                        text = detail.penaltyAmountPaid?.let { "£%.2f".format(it) } ?: "-",
                        modifier = Modifier.weight(0.12f),
                        textAlign = TextAlign.End
                    )
                    Text(
                        text = detail.penaltyAmountOutstanding?.let { "£%.2f".format(it) } ?: "-",
                        modifier = Modifier.weight(0.12f),
                        fontWeight = if ((detail.penaltyAmountOutstanding ?: 0.0) > 0.0) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.End
                    )
                    Text(
                        text = DateFormatter.formatDate(detail.principalChargeDueDate),
                        modifier = Modifier.weight(0.15f),
                        textAlign = TextAlign.Center
                    )
                    // Each row's button calls onGetPenaltyFinancialDetails with that row's detail.
                    // Through renderPenalties, the call ends in viewModel.setPenaltyDetail.
                    Button(
                        onClick = { onGetPenaltyFinancialDetails(detail) },
                        modifier = Modifier.weight(0.14f),
                        content = VatTabPanelLambdas.detailsLambda
                    )
                }
            }
        }
    }
}

// Draws the VAT obligations table: an empty-state message, or a title row followed by one row per obligation.
@Composable
fun VatObligationTable(
    obligations: List<VatObligations.VatObligation>,
    onSelectObligation: (VatObligations.VatObligation) -> Unit
) {
    // The early return means no header is drawn for an empty list.
    if (obligations.isEmpty()) {
        Text("No matching VAT obligations",
            fontSize = 18.sp)
        return
    }

    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            VatObligationTitleRow()
            for (obligation in obligations) {
                // remember, keyed on the callback and the obligation, keeps the same per-row
                // lambda across recompositions, so VatObligationRow gets a new onClick only when
                // either key changes. Each lambda captures its own obligation, so a row always
                // reports the obligation it was built for.
                VatObligationRow(obligation, remember(onSelectObligation, obligation) { { onSelectObligation(obligation) } })
            }
        }
    }

}

/**
 * The weights 0.3, 0.2, 0.2 and 0.15 total 0.85 and must match VatObligationRow, so Period takes
 * about 35% of the width and Action about 18%.
 */
@Composable
fun VatObligationTitleRow () {
    Row (
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Period",
            modifier = Modifier.weight(0.3f),
            fontWeight = FontWeight.Bold
        )
        Text(
            "Due by",
            modifier = Modifier.weight(0.2f),
            fontWeight = FontWeight.Bold
        )
        Text(
            "Status",
            modifier = Modifier.weight(0.2f),
            fontWeight = FontWeight.Bold
        )
        Text(
            "Action",
            modifier = Modifier.weight(0.15f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
/**
 * dueInDays is read from the obligation. pastEnd is true when
 * DateFormats.DateFormatter.compareToToday(obligation.end) returns zero or less.
 */
@Composable
fun VatObligationRow (
        obligation: VatObligations.VatObligation,
        onSelectObligation: () -> Unit

) {
    val dueInDays = obligation.dueInDays
    val pastEnd = DateFormats.DateFormatter.compareToToday(obligation.end) <= 0
    // Emphasis and colour depend on how soon the obligation falls due
    val (weight, color) = when {
        // The cases are tried from the top and the first match wins. Examples: dueInDays of 0 or
        // any negative value gives bold in the error colour; 5 gives bold warning; 20 with pastEnd
        // gives bold notice; 20 with pastEnd false, or 40, gives normal weight in
        // onSurfaceVariant.
        dueInDays <= 1   -> Pair(FontWeight.Bold, MaterialTheme.colorScheme.error)
        dueInDays <= 7   -> Pair(FontWeight.Bold, ObligationColors.warningColor)
        (dueInDays <= 38) && pastEnd
                      -> Pair(FontWeight.Bold, ObligationColors.noticeColor)
        else       -> Pair(FontWeight.Normal, MaterialTheme.colorScheme.onSurfaceVariant)
    }

    Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // All three text cells share the chosen colour and weight; the button is not tinted.
        Text(obligation.period, modifier = Modifier.weight(0.3f), color = color, fontWeight = weight)
        Text(obligation.dueBy,
             modifier = Modifier.weight(0.2f),
             color = color,
             fontWeight = weight)
        Text(obligation.statusDescription, modifier = Modifier.weight(0.2f), color = color, fontWeight = weight)

        // open decides only the label. Both labels call the same onSelectObligation, so the same
        // dialog opens for open and closed obligations.
        val buttonText = when {
            obligation.open -> {
               "Prepare"
            }

            else -> {
               "View"
            }
        }
        Button(onClick = onSelectObligation,
               modifier = Modifier.weight(0.15f)) {
            Text(buttonText)
        }

    }

}

/**
 * Click handler for obligation rows, wired up in renderObligations.
 */
private fun markObligationSelected (
        viewModel: ForeignPropertyViewModel,
        dialogState: MutableState<Boolean>,
        obligation : VatObligations.VatObligation
) {
    // The obligation is stored before dialogState flips, so anything reacting to dialogState finds it
    // already set.
    viewModel.setVatObligation(obligation)
    dialogState.value = true
}

/**
 * Target of every late payment penalty Details button, reached through renderPenalties.
 */
private fun selectPenaltyDetail(viewModel: ForeignPropertyViewModel, penalty: VatPenalties.LatePaymentPenalty.VatPenaltyDetail) {
    viewModel.setPenaltyDetail(penalty)
}

/**
 * Reads both states during composition, so the card recomposes when either the account or the
 * customer info changes.
 */
@Composable
private fun CustomerInfoItem (
        accountState: State<ActiveAccount?>,
        customerInfo: State<VatCustomerInfo?>,
        lazyItemScope: LazyItemScope
) {
    // Falls back to "???" when there is no account.
    val vrn = (readActiveAccountState(accountState)?.vrn ) ?: "???"
    VatCustomerInfoCard(vrn, readCustomerInfoState(customerInfo))
}

/**
 * A null obligations value becomes an empty list, so the card still appears with its title and the
 * "No matching VAT obligations" message.
 */
@Composable
private fun renderObligations(
    viewModel: ForeignPropertyViewModel,
    dialogState: MutableState<Boolean>,
    obligationsState: State<VatObligations?>,
    scope: LazyItemScope,
) {
    val state = readObligationsState(obligationsState)
    val list = state?.obligations ?: emptyList()
    VatObligationsCard(list) { markObligationSelected(viewModel, dialogState, it) }
}

/**
 * Draws nothing while liabilities are null, with no placeholder, so the list item has no content
 * until they load.
 */
@Composable
private fun renderLiabilities(
    liabilitiesState: State<VatLiabilities?>,
    scope: LazyItemScope,
) {
    val value = readLiabilitiesState(liabilitiesState)
    if (null != value) {
        VatLiabilitiesCard(value)
    }
}

/**
 * Draws nothing while payments are null, so the list item has no content until they load.
 */
@Composable
private fun renderPayments(
    paymentsState: State<VatPayments?>,
    scope: LazyItemScope,
) {
    val value = readPaymentsState(paymentsState)
    if (null != value) {
        VatPaymentsCard(value)
    }
}

/**
 * Draws only the late payment card. Late submission penalties are drawn separately by
 * VatLatePenaltySection from the same state.
 */
@Composable
private fun renderPenalties(
    penaltiesState: State<VatPenalties?>,
    viewModel: ForeignPropertyViewModel,
    scope: LazyItemScope,
) {
    val value = readPenaltiesState(penaltiesState)
    if (null != value) {
        VatPenaltiesCard(value) { selectPenaltyDetail(viewModel, it) }
    }
}

private fun addPanelItems(
    showNote: Boolean,
    accountState: State<ActiveAccount?>,
    customerInfoState: State<VatCustomerInfo?>,
    viewModel: ForeignPropertyViewModel,
    dialogState: MutableState<Boolean>,
    obligationsState: State<VatObligations?>,
    liabilitiesState: State<VatLiabilities?>,
    paymentsState: State<VatPayments?>,
    penaltiesState: State<VatPenalties?>,
    scope: LazyListScope,
) {
    if (showNote && !AccountManager.isVerbose()) {
        scope.item(content = VatTabPanelLambdas.noteLambda)
    }
    // The customer info row is always added, whatever the state values are.
    scope.item { CustomerInfoItem(accountState, customerInfoState, this) }
    scope.item { renderObligations(viewModel, dialogState, obligationsState, this) }
    scope.item { renderLiabilities(liabilitiesState, this) }
    scope.item { renderPayments(paymentsState, this) }
    scope.item { renderPenalties(penaltiesState, viewModel, this) }
}

private fun handleError(
    viewModel: ForeignPropertyViewModel,
    e: Throwable,
) {
    viewModel.showError(PrintHelper.describeError(e))
}

private fun printReturn(
    viewModel: ForeignPropertyViewModel,
    images: List<BufferedImage>,
) {
    // Each error is described by PrintHelper and stored through showError, one call per error.
    PrintHelper.printImages(images) { handleError(viewModel, it) }
}

private fun postReturn(
    viewModel: ForeignPropertyViewModel,
    vrn: String,
    vatReturn: VatReturn,
) {
    viewModel.postVatReturn(vrn, vatReturn)
}

private fun closeReturnDialog(
    viewModel: ForeignPropertyViewModel,
    dialogState: MutableState<Boolean>,
) {
    writeFlagState(dialogState, false)
    viewModel.publishCurrentState()
}

private fun resetPenaltyDetailState(viewModel: ForeignPropertyViewModel) {
    viewModel.setPenaltyDetail(null)
}

private fun clearPenaltyDetail(viewModel: ForeignPropertyViewModel) {
    viewModel.setPenaltyDetail(null)
}

@Composable
private fun renderCloseButton(viewModel: ForeignPropertyViewModel) {
    Button(onClick = { clearPenaltyDetail(viewModel) }, content = VatTabPanelLambdas.closeLambda)
}

@Composable
private fun showFinancialDetails(details: VatFinancialDetails) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        details.totalisations?.let { totals ->
            Text("Totalisations", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            totals.totalOverdue?.let {
                Text("Overdue: £%.2f".format(it))
            }
            totals.totalNotYetDue?.let {
                Text("Not Yet Due: £%.2f".format(it))
            }
            totals.totalBalance?.let {
                Text("Balance: £%.2f".format(it))
            }
            totals.totalCredit?.let {
                Text("Credit: £%.2f".format(it))
            }
            totals.totalCleared?.let {
                Text("Cleared: £%.2f".format(it))
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }

        details.additionalReceivableTotalisations?.let { totals ->
            Text("Interest", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            totals.interestPostedAmount?.let {
                Text("Interest Posted: £%.2f".format(it))
            }
            totals.interestAccruingAmount?.let {
                Text("Interest Accruing: £%.2f".format(it))
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }

        details.documentDetails?.takeIf { it.isNotEmpty() }?.let { docs ->
            Text("Documents", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            docs.forEachIndexed { index, doc ->
                if (index > 0) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                }
                // Dates row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    doc.postingDate?.let {
                        Text("Posted: ${DateFormatter.formatDate(it)}")
                    }
                    doc.issueDate?.let {
                        Text("Issued: ${DateFormatter.formatDate(it)}")
                    }
                }
                // Amount row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    doc.documentTotalAmount?.let {
                        Text("Total: £%.2f".format(it))
                    }
                    doc.documentClearedAmount?.let {
                        Text("Cleared: £%.2f".format( it))
                    }
                    doc.documentOutstandingAmount?.let {
                        Text("Outstanding: £%.2f".format( it), fontWeight = if (it > 0) FontWeight.Bold else FontWeight.Normal )
                    }
                }
                // Interest totals
                doc.documentInterestTotals?.let { interest ->
                    interest.interestPostedAmount?.let {
                        Text("Interest Posted: £%.2f".format( it))
                    }
                    interest.interestAccruingAmount?.let {
                        Text("Interest Accruing: £%.2f".format(it))
                    }
                }
                // Line items
                doc.lineItemDetails?.takeIf { it.isNotEmpty() }?.let { items ->
                    Column(
                        modifier = Modifier.padding(start = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Table header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                "Description",
                                modifier = Modifier.weight(0.35f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Period",
                                modifier = Modifier.weight(0.3f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Due",
                                modifier = Modifier.weight(0.2f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Text(
                                "Amount",
                                modifier = Modifier.weight(0.15f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.End
                            )
                        }
                        // Table rows
                        items.forEach { item ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Text(
                                    item.chargeDescription ?: "-",
                                    modifier = Modifier.weight(0.35f),
                                    fontSize = 12.sp
                                )
                                Text(
                                    if (item.periodFromDate != null && item.periodToDate != null)
                                        "${DateFormatter.formatDate(item.periodFromDate)} - ${DateFormatter.formatDate(item.periodToDate)}"
                                    else "-",
                                    modifier = Modifier.weight(0.3f),
                                    fontSize = 12.sp
                                )
                                Text(
                                    item.netDueDate?.let { DateFormatter.formatDate(it) } ?: "-",
                                    modifier = Modifier.weight(0.2f),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                                Text(
                                    item.amount?.let { "£%.2f".format(it) } ?: "-",
                                    modifier = Modifier.weight(0.15f),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun updatePenaltiesPanel(
    penalties: VatPenalties,
    onPenaltyClick: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
) {
    VatPenaltiesCard(penalties, onPenaltyClick)
}

/**
 * Passes the details straight to the late submission table, which draws its header even for an
 * empty list.
 */
@Composable
private fun updateLateSubmissionDetails(details: List<VatPenalties.LateSubmissionPenalty.Detail>) {
    VatLateSubmissionPenaltiesTable(details)
}

private fun onPenaltyDetailClick(
    onPenaltyClick: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
    detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail,
) {
    onPenaltyClick(detail)
}

@Composable
private fun updatePenaltyListPanel(
    penaltyDetails: List<VatPenalties.LatePaymentPenalty.VatPenaltyDetail>,
    onPenaltyClick: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
) {
    // The list holds late-payment penalty details, and a click passes the chosen detail to
    // onPenaltyClick unchanged.
    VatLatePaymentPenaltiesTable(penaltyDetails, onPenaltyClick)
}

private fun onObligationClick(
    onObligationClick: (VatObligations.VatObligation) -> Unit,
    obligation: VatObligations.VatObligation,
) {
    onObligationClick(obligation)
}

@Composable
private fun updateObligationsWithClick(
    obligations: List<VatObligations.VatObligation>,
    onObligationClick: (VatObligations.VatObligation) -> Unit,
) {
    VatObligationTable(obligations, onObligationClick)
}

@Composable
private fun updateEmptyPanel() {
    VatObligationTitleRow()
}

@Composable
private fun renderObligationRowText(text: String, scope: RowScope) {
    Text(text)
}

@Composable
private fun updateObligationRow(obligation: VatObligations.VatObligation, onClick: () -> Unit) {
    VatObligationRow(obligation, onClick)
}

// Public entry point that forwards to the private writeToggleState
fun setToggleState(state: MutableState<Boolean>, value: Boolean) {
    writeToggleState(state, value)
}

// ── The sections that the VAT tab lists ──

/** A card across the tab, as the VAT tab's sections are drawn. */
@Composable
fun PanelCard(content: @Composable ColumnScope.() -> Unit) {
    // Passes content straight through as the Card's ColumnScope body, so each section supplies its
    // own padding. Every section card built here shares the full width and the 4dp elevation.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        content = content
    )
}

/** Without HMRC's authority for the account nothing can be read: the tab asks for it. */
@Composable
fun VatLoginSection() {
    // The only item in the list while the session is not authorised. It offers no button, only the
    // title and an instruction.
    PanelCard {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT")
            Text("Sign in to HMRC and give this program its authority for the account to see its VAT details.", fontSize = 18.sp)
        }
    }
}

/** The test mode note, then the VAT registration. */
@Composable
fun LazyItemScope.VatOverviewSection(vatCustomerInfoState: State<VatCustomerInfo?>, appModel: ForeignPropertyViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The note is drawn only in test mode and when AccountManager.isVerbose() returns false.
        // noteLambda is called with this LazyItemScope as its receiver.
        if (appModel.isTestMode && !AccountManager.isVerbose()) {
            VatTabPanelLambdas.noteLambda(this@VatOverviewSection)
        }
        // Subscribes to activeAccount again here, instead of receiving the account state from
        // addPanelItems.
        CustomerInfoItem(appModel.activeAccount.collectAsState(), vatCustomerInfoState, this@VatOverviewSection)
    }
}

/** The VAT number that returns go to HMRC under, and the next return to prepare: the first open obligation's. */
@Composable
fun VatDetailsSection(
    dialogOpenState: MutableState<Boolean>,
    gaEvents: AnalyticsTracker,
    account: ActiveAccount,
    onPrepareNext: () -> Unit
) {
    PanelCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TitleLarge("VAT Returns")
            Text("VAT# ${account.vrn}")
            // onPrepareNext runs first and the flag is set afterwards. The obligation is therefore
            // already in vatObligationFlow when VatTabPanel recomposes with the flag true.
            Button(onClick = {
                onPrepareNext()
                dialogOpenState.value = true
            }) {
                Text("Prepare Next Return")
            }
        }
    }
}

/**
 * Delegates to renderLiabilities, so this item stays empty while liabilities are null.
 */
@Composable
fun LazyItemScope.VatLiabilitiesSection(info: VatCustomerInfo, liabilitiesState: State<VatLiabilities?>) {
    renderLiabilities(liabilitiesState, this)
}

/**
 * Delegates to renderPayments, so this item stays empty while payments are null.
 */
@Composable
fun LazyItemScope.VatPaymentsSection(info: VatCustomerInfo, paymentsState: State<VatPayments?>) {
    renderPayments(paymentsState, this)
}

/** The late payment penalties; Details asks for one's financial detail. */
@Composable
fun LazyItemScope.VatFinancialPenaltySection(
    account: ActiveAccount,
    info: VatCustomerInfo,
    obligationsState: State<VatObligations?>,
    penaltiesState: State<VatPenalties?>,
    appModel: ForeignPropertyViewModel
) {
    // Draws nothing until penalties load. Each Details click ends in appModel.setPenaltyDetail
    // through renderPenalties.
    renderPenalties(penaltiesState, appModel, this)
}

/** The late submission penalties: the points against the threshold, and each penalty. */
@Composable
fun VatLatePenaltySection(
    account: ActiveAccount,
    info: VatCustomerInfo,
    obligationsState: State<VatObligations?>,
    penaltiesState: State<VatPenalties?>,
    appModel: ForeignPropertyViewModel
) {
    // Returns before drawing any card when penalties are null or carry no lateSubmissionPenalty,
    // so this list item can be empty.
    val penalty = readPenaltiesState(penaltiesState)?.lateSubmissionPenalty ?: return
    PanelCard {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Late Submission Penalties")
            // String templates fill in the point counts before format runs, so format fills only
            // the %.2f. For example, 2 points, a threshold of 4 and a charge of 200.0 read
            // "Penalty points: 2 of 4, charge £200.00". Without a summary, only the table is
            // shown.
            penalty.summary?.let { summary ->
                Text("Penalty points: ${summary.activePenaltyPoints} of ${summary.regimeThreshold}, charge £%.2f".format(summary.penaltyChargeAmount))
            }
            // details is passed as it is, and an empty list still draws the table header.
            updateLateSubmissionDetails(penalty.details)
        }
    }
}
