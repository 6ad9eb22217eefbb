/*
 * Builds the income tax tab: a customer card, a tax calculations card with a type dropdown and
 * trigger button, a final return card, and dialogs for adjustments, a chosen calculation and an
 * HMRC assist result. Data comes from the ForeignPropertyViewModel's state flows.
 * IncomeTaxTabPanel collects those flows and hands plain values and callbacks down to the cards.
 * User actions go back up through small private helpers that call view model methods. Remembered
 * MutableState holders for the dropdown, the selected type and the computing flag are passed by
 * reference to the helpers that read and write them. Each dialog shows while its value is non-null
 * or its flag is set, and closes when its dismiss helper clears that value.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxCalculations.Calculation
import unnamed.TaxLiabilityConsolidation.TaxLiabilityAdjustments
import java.awt.image.BufferedImage
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.TextButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField

// Income tax tab: shows a loading indicator until tax data arrives (or 20 seconds pass), then the
// customer info, the tax calculations and the final obligations, plus any open dialogs.
@Composable
fun IncomeTaxTabPanel(
    appModel: ForeignPropertyViewModel,
    activeAccount: ActiveAccount,
    taxCalculations: TaxCalculations?,
    finalObligations: FinalDeclarationObligations?,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit
) {
    // Despite its name, true means the 20 second timeout has passed and the spinner must stop. It
    // starts false, so the spinner is shown first.
    val showLoading = remember { mutableStateOf(false) }
    // The Tax Liability Adjustments button sets this, and only dismiss clears it. It gates the
    // whole adjustments dialog block further down.
    val showAdjustments = remember { mutableStateOf(false) }
    // After 20 seconds the loading indicator is no longer shown
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once while the panel stays in composition, so
        // recompositions do not restart the timer. Leaving the tab and coming back starts a new
        // one.
        delay(20000.milliseconds)
        showLoading.value = true
    }

    // Despite its name, this holds the account's tax liability adjustments. Null means none are
    // held, which blanks the date beside the button and sets the dialog's noObligation flag.
    val selectedObligation = appModel.taxLiabilityAdjustments.collectAsState()
    // A non-null value here opens the calculation dialog further down.
    val calc = appModel.individualCalculation.collectAsState()
    // A non-null pair here opens the HMRC assist dialog further down.
    val hmrcAssistCalc = appModel.calculationWithAssistFlow.collectAsState()
    // A null calculations object becomes an empty list, so the table shows its no-calculations
    // message instead of failing.
    val list = taxCalculations?.calculations ?: emptyList()

    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The spinner shows only while no data has arrived, the account is online and the timeout
        // has not passed. For example, an offline account with taxCalculations null skips the
        // spinner at once and renders the cards with an empty table.
        if (taxCalculations == null && !activeAccount.isOffline() && !showLoading.value) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(Modifier.size(64.dp))
                Spacer(Modifier.height(16.dp))
                Text("Loading Tax data...", fontSize = 18.sp)
            }
        } else
        {
            // The row is capped at 1200 dp, and the outer Box's TopCenter alignment centres it on
            // wide windows.
            Row(
                modifier = Modifier.widthIn(max = 1200.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    TaxCustomerInfoCard(activeAccount, appModel.isTestMode)
                    val obligation = selectedObligation.value
                    // When no adjustments are held, the empty string leaves no date beside the
                    // button.
                    val date = obligation?.submittedOnOrUndeclared ?: ""
                    // publishCurrentState runs before the flag is set, so the view model
                    // republishes its state as the dialog opens. dismiss calls it again on close.
                    ActionButton(date) { appModel.publishCurrentState(); showAdjustments.value = true }
                    // weight(1f) gives the calculations card the column's remaining height, so the
                    // final return card sits below it at the bottom.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Each callback goes through a private helper to the view model.
                        // Triggering calls triggerTaxCalculation, View calls setCalculation, and
                        // HMRC calls setCalculationWithAssist. The last two fill the flows that
                        // open the dialogs below.
                        TaxCalculationsCard(
                            activeAccount,
                            list,
                            onTriggerTaxCalculation = { calculationType ->
                                submitSelection(appModel, activeAccount, calculationType)
                            },
                            onSelectTaxCalculation = { calculation -> acceptCalculation(appModel, calculation) },
                            onGetHMRCAssist = { calculation -> amendCalculation(appModel, calculation)
                            }

                        )
                    }
                    // A null finalObligations stays null through let. Otherwise a new object keeps
                    // only the obligations whose taxYear equals the account's.
                    FinalObligationsCard(
                        // The obligation of the tax year that is worked on, which the final return's tabs send for.
                        finalObligations?.let { f -> FinalDeclarationObligations(f.obligations.filter { it.taxYear == activeAccount.taxYear }) },
                        onSelectFinalObligation
                    )
                }

            }
        }

        // The dialog is composed after the cards in the same Box, so it draws over them. Its
        // remembered states are created when the flag turns true and dropped when it turns false,
        // so each opening starts fresh.
        if (showAdjustments.value) {
            // The Pending value, built with the test-mode flag, is shown until submissionStates
            // emits its first value.
            val submissionState = appModel.submissionStates.collectAsState(SubmissionState.Pending(appModel.isTestMode))
            val taxYear = appModel.activeTaxYear.collectAsState()
            val adjustmentsPrefill = appModel.taxLiabilityAdjustmentsPrefill.collectAsState()

            // editable holds the prefill for new adjustments, and selected holds the adjustments
            // already held. Both stop following their flows once initialized is true.
            val editable = remember { mutableStateOf<TaxLiabilityAdjustments?>(null) }
            val selected = remember { mutableStateOf<TaxLiabilityAdjustments?>(null) }

            // confirmAdjustment sets this when the user submits. From then on, later flow values
            // cannot overwrite what the dialog shows.
            val initialized = remember { mutableStateOf(false) }

            // This is captured once, from the value at opening. The dialog's third callback can
            // also set it true, after which the prefill is copied in on each recomposition until
            // initialized.
            val noObligation = remember { mutableStateOf(selectedObligation.value == null) }

            // Until initialized is true, these run on every recomposition, so the dialog keeps
            // tracking the prefilled and selected adjustments.
            if (noObligation.value && !initialized.value
            ) {
                // For example, if the dialog opens with no adjustments held and the prefill flow
                // emits later, that emission recomposes the block and its value is copied into
                // editable.
                editable.value = adjustmentsPrefill.value
            }
            if (!initialized.value) {
                    selected.value = selectedObligation.value
            }
            // Arguments are positional, so their order must match AdjustmentsDialog's parameters.
            // The trailing lambda closes the dialog through dismiss, which clears showAdjustments
            // and republishes state.
            AdjustmentsDialog(
                    activeAccount,
                    appModel.isTestMode,
                    activeAccount.isAgent(),
                    selected.value,
                    editable.value,
                    submissionState.value,
                    { list ->
                        ignore(list)
                    },
                    { item ->
                        confirmAdjustment(appModel, initialized, taxYear, item)
                    },
                    { noObligation.value = true },
                    {
                        // taxYear is read at click time, so the deletion targets the year current
                        // at that moment.
                        resetAmendment(appModel, activeAccount, taxYear)
                    }
                ) { dismiss(appModel, showAdjustments) }

        }
        // This dialog and the next depend only on their flow values. Each shows while its value is
        // non-null and closes when its discard helper sets the view model value to null.
        val individualCalculation = calc.value
        if (individualCalculation != null) {
                    // Because collectAsState is called inside the if, this collection exists only
                    // while a calculation is shown.
                    val submissionState = appModel.submissionStates.collectAsState(SubmissionState.Pending(appModel.isTestMode))
                // Accepting passes the dialog's tax year and calculation id to
                // confirmTaxDeclaration for this account.
                showTaxCalculationDialog(
                        activeAccount,
                        appModel.isTestMode,
                        submissionState.value,
                        individualCalculation,
                        { taxYear, calculationId -> acceptDeclaration(appModel, activeAccount, taxYear, calculationId) },
                        { calculations -> showPrintNotice(appModel, calculations) }
                ) { discardCalculation(appModel) }
                }
        // The pair holds a calculation together with its HMRC assist result, as set by
        // setCalculationWithAssist.
        val assistPair = hmrcAssistCalc.value
        if (assistPair != null) {
            // The print callback hands the dialog's images to printReport, and closing the dialog
            // clears the pair through discardHmrc.
            HMRCAssistDialog(activeAccount, assistPair, { printReport(appModel, it) }
    ) { discardHmrc(appModel) }
        }
    }
}

/**
 * Wraps the customer details in an elevated full-width card. The card's ColumnScope is passed on
 * so the content is laid out inside it.
 */
@Composable
fun TaxCustomerInfoCard(activeAccount: ActiveAccount, isTestMode: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        taxCustomerInfoContent(isTestMode, activeAccount, this)
    }
}

/**
 * Owns the dropdown, selection and computing state for the calculations card and passes all of it,
 * with the callbacks, to TaxCalculationsCardContent.
 */
@Composable
fun TaxCalculationsCard(
    activeAccount: ActiveAccount,
    taxCalculations: List<TaxCalculations.Calculation>,
    onTriggerTaxCalculation: (String) -> Unit,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit
) {
    // This order is the order of the dropdown items. The keys, not the labels, are what the
    // trigger callback receives.
    val typeKeys = listOf("in-year", "intent-to-amend", "intent-to-finalise")
    val typeLabels = mapOf(
        "in-year" to "In-Year",
        "intent-to-amend" to "Intent to Amend",
        "intent-to-finalise" to "Intent to Finalise"
    )
    // Unlike the computing flag below, this selection and isExpanded are not keyed, so they survive a
    // new calculations list. The default must stay one of typeKeys.
    val selectedType = remember { mutableStateOf("in-year") }
    // false keeps the dropdown menu closed, and menu selection or dismissal sets it back to false.
    val isExpanded = remember { mutableStateOf(false) }

    // Reset whenever the calculations list changes
    val isComputing = remember(taxCalculations) { mutableStateOf(false) }
    // When a new calculations list arrives, a fresh false isComputing is created, which hides the
    // spinner and re-enables the button. Until then the button stays disabled after a trigger.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Arguments are positional, so their order must match TaxCalculationsCardContent's
        // parameter list.
        TaxCalculationsCardContent(
            taxCalculations,
            onSelectTaxCalculation,
            onGetHMRCAssist,
            isComputing,
            onTriggerTaxCalculation,
            activeAccount,
            isExpanded,
            typeLabels,
            selectedType,
            typeKeys,
            this // Pass ColumnScope explicitly
        )
    }
}

// Tax calculation table: shows a message when there are no calculations, otherwise
// a title row above a scrollable lazy list with a scrollbar.
@Composable
fun TaxCalculationTable(
    calculations: List<TaxCalculations.Calculation>,
    onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
) {

    // One modifier chain is reused for the column, the box and, with extra padding, the list.
    val fullWidth = Modifier.fillMaxWidth()

    if (calculations.isEmpty()) {
        Text("No matching Tax calculations", fontSize = 18.sp)
    } else {
        // The list state is remembered only in the non-empty branch, so the scroll position resets
        // if the list empties and then refills.
        val listState = rememberLazyListState()
        Column(
            modifier = fullWidth,
            verticalArrangement = Arrangement.Top
        ) {
            TaxCalculationTitleRow()

            Box(modifier = fullWidth, contentAlignment = Alignment.TopStart) {
                // The content lambda is remembered with the list and both callbacks as keys. A
                // change in any of them builds a new lambda, and otherwise the same one is reused.
                val lazyListItems: LazyListScope.() -> Unit =
                    remember(calculations, onSelectCalculation, onGetHMRCAssist) {
                        {
                            TaxLazyListItems(
                                calculations,
                                onSelectCalculation,
                                onGetHMRCAssist,
                                this
                            )
                        }
                    }
                // The 16 dp end padding leaves room for the scrollbar, which is drawn at the Box's
                // right edge.
                LazyColumn(
                    modifier = fullWidth.padding(end = 16.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = lazyListItems
                )
                // The scrollbar uses the same listState as the list, so the two move together.
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(listState)
                )
            }
        }
    }
}

/**
 * Lists every obligation as a row with its tax year, due date and status, plus a Submit button
 * that passes the obligation to onDoReturn. A null or empty list shows a message instead.
 */
@Composable
fun FinalObligationList(
    fdObligations: FinalDeclarationObligations?,
    onDoReturn: (FinalDeclarationObligations.Obligation) -> Unit,
) {
    val items = fdObligations?.obligations ?: emptyList()
    Box(Modifier.fillMaxWidth()) {
        if (items.isEmpty()) {
            Text("No matching Final obligations", fontSize = 18.sp)
        } else {
            val listState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(items) { item ->
                    // data rows
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(item.taxYear, modifier = Modifier.weight(0.2f))
                        // A missing due date is shown as blank text.
                        Text((item.dueDate ?: ""), modifier = Modifier.weight(0.2f))
                        Text(item.status, modifier = Modifier.weight(0.2f))
                        // The fixed 200 dp width matches the Action header in
                        // finalObligationHeader, so the buttons line up under it.
                        Box(
                            Modifier
                                .width(200.dp)
                                .padding(0.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Button(onClick = { onDoReturn(item) }) {
                                Text("Submit")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks finalObligationHeader above FinalObligationTable inside one elevated card. The card's
 * column scope places them one under the other.
 */
@Composable
fun FinalDeclarationObligationsCard(
    obligations: FinalDeclarationObligations?,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        finalObligationHeader()
        FinalObligationTable(obligations, onSelectFinalObligation)
    }
}

@Composable
fun finalObligationHeader() {
    // The three 0.2 weights share the width left after the fixed 200 dp Action column.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Tax Year", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.2f))
        Text("Due by", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.2f))
        Text("Status", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.2f))
        Text(
            "Action",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(200.dp),
            textAlign = TextAlign.Center
        )
    }
}

// Income tax tab panel: the final obligations row with its button, plus the small
// state readers, writers and event handlers the panel uses.
@Composable
fun FinalObligationsRow(
    obligationDetail: FinalDeclarationObligations.Obligation,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = obligationDetail.taxYear, modifier = Modifier.weight(0.2f))
        // Final declaration is due on 31st January, two years after the tax year's starting year
        val startYear = obligationDetail.taxYear.take(4).toIntOrNull() ?: -2
        // For example, tax year "2023-24" gives startYear 2023 and shows "31st Jan 2025". If the
        // first four characters are not digits, the fallback of -2 shows "31st Jan 0".
        Text(text = "31st Jan ${startYear + 2}", modifier = Modifier.weight(0.2f))
        // fulfilled chooses both this status text and the button label below.
        Text(
            text = if (obligationDetail.fulfilled) "Declared" else "Undeclared",
            modifier = Modifier.weight(0.2f)
        )
        Button(
            onClick = onSelect,
            modifier = Modifier.width(200.dp)
        ) {
            // Fulfilled obligations get "View / Amend" and others "Prepare". Both labels trigger
            // the same onSelect.
            finalObligationsRow(if (obligationDetail.fulfilled) "View / Amend" else "Prepare", this)
        }
    }
}

private fun show(dialog: MutableState<Boolean>) { dialog.value = true }
private fun submitSelection(vm: ForeignPropertyViewModel, account: ActiveAccount, calculationType: String) { vm.triggerTaxCalculation(account, calculationType) }
private fun acceptCalculation(vm: ForeignPropertyViewModel, calculation: TaxCalculations.Calculation) { vm.setCalculation(calculation) }
private fun amendCalculation(vm: ForeignPropertyViewModel, calculation: TaxCalculations.Calculation) { vm.setCalculationWithAssist(calculation) }
@Suppress("UNUSED_PARAMETER") private fun ignore(list: List<*>) {}
/**
 * The flag is set before posting. The panel passes its initialized state here, so this freezes the
 * dialog's editable and selected copies. The tax year is read at call time.
 */
private fun confirmAdjustment(vm: ForeignPropertyViewModel, prompt: MutableState<Boolean>, taxYear: State<String>, adjustment: TaxLiabilityAdjustments) {
    prompt.value = true
    vm.postTaxLiabilityAdjustments((taxYear.value), adjustment)
}
private fun showConfirmAmend(prompt: MutableState<Boolean>) { prompt.value = true }
private fun resetAmendment(vm: ForeignPropertyViewModel, account: ActiveAccount, taxYear: State<String>) {
    // The adjustment to delete is identified by the account's NI number together with the current
    // tax year.
    vm.deleteTaxLiabilityAdjustments(account.nino(), taxYear.value)
}
/**
 * Clearing the flag removes the dialog and its remembered state on the next recomposition.
 * publishCurrentState then republishes the view model's state.
 */
private fun dismiss(vm: ForeignPropertyViewModel, dialog: MutableState<Boolean>) {
    dialog.value = false
    vm.publishCurrentState()
}
private fun acceptDeclaration(vm: ForeignPropertyViewModel, account: ActiveAccount, taxYear: String, calculationId: String) {
    vm.confirmTaxDeclaration(account, taxYear, calculationId)
}
private fun showPrintNotice(vm: ForeignPropertyViewModel, list: List<*>) {
    vm.showMessage("Printing of Tax Calculations is still to be implemented")
}
/**
 * Setting null closes the calculation dialog, whose visibility depends only on this value.
 */
private fun discardCalculation(vm: ForeignPropertyViewModel) { vm.setCalculation(null) }
private fun uiStateOf(state: State<SubmissionState>) = state.value
private fun logPrintError(vm: ForeignPropertyViewModel, error: Throwable) {
    vm.showError(PrintHelper.describeError(error))
}
private fun printReport(vm: ForeignPropertyViewModel, images: List<BufferedImage>) {
    // Each error is described and stored through showError, one call per error in the list.
    PrintHelper.printImages(images) { logPrintError(vm, it) }
}
/**
 * Setting null closes the HMRC assist dialog, whose visibility depends only on this value.
 */
private fun discardHmrc(vm: ForeignPropertyViewModel) { vm.setCalculationWithAssist(null) }
private fun readIndividualCalculation(state: State<IndividualCalculation>) = state.value
private fun readText(state: State<String>) = state.value
private fun readDisplayedCalculation(state: State<Pair<TaxCalculations.Calculation, HMRCAssist>>) = state.value
private fun readUiState(state: State<SubmissionState>) = state.value
private fun readAdjustment(state: State<TaxLiabilityAdjustments>) = state.value
private fun readAdjustment(state: MutableState<TaxLiabilityAdjustments>) = state.value
private fun writeAdjustment(state: MutableState<TaxLiabilityAdjustments>, value: TaxLiabilityAdjustments) { state.value = value }
private fun readAdjustment2(state: MutableState<TaxLiabilityAdjustments>) = state.value
private fun writeAdjustment2(state: MutableState<TaxLiabilityAdjustments>, value: TaxLiabilityAdjustments) { state.value = value }
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun flipFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag2(state: MutableState<Boolean>) = state.value
private fun flipFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag3(state: MutableState<Boolean>) = state.value
private fun clearFlag3(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag4(state: MutableState<Boolean>) = state.value
private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAdjustment3(state: State<TaxLiabilityAdjustments>) = state.value

// Customer info content, translated text and dropdown trailing icon helpers,
// and the dropdown state callbacks.

    // Value changes of the read-only field are ignored
    private fun checkString(input: String) {
    }

    // Content of the tax customer info card
    @Composable
    private fun taxCustomerInfoContent(isTest: Boolean, account: ActiveAccount, scope: ColumnScope) {
        // The end padding is larger than the start padding, matching the calculations card
        // content's padding.
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name and NI number share one line, with the tax year placed 32 dp to their
                // right.
                showLabeledText("${account.displayName} (${account.nino})")
                Spacer(Modifier.width(32.dp))
                Text(text = "Tax Year: ${account.taxYear()}")
            }
            // The note shows only in test mode and only when verbose output is off.
            if (isTest && !FeatureFlags.isVerbose()) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // A single span colours the whole note with the theme's tertiary colour.
                    Text(
                        AnnotatedString(
                            text = "Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your " +
                                    "other test mode submitted data.",
                            spanStyle = SpanStyle(color = noteTextColor())
                        )
                    )
                }
            }
        }
    }

    /**
     * The box's requested state is passed straight through, so a click on the field toggles the
     * menu.
     */
    private fun onExpandedChange(expanded: MutableState<Boolean>, value: Boolean) {
        setExpanded(expanded, value)
    }

    /**
     * Called when the menu is dismissed without a choice. It closes the menu and leaves the
     * selection unchanged.
     */
    private fun dismissMenu(expanded: MutableState<Boolean>) {
        setExpanded(expanded, false)
    }

    // Stores the picked item and closes the menu
    private fun setValueAndResetFlag(
        clickResult: String,
        selected: MutableState<String>,
        expanded: MutableState<Boolean>
    ) {
        // Both writes happen in the same click handler, so the next recomposition shows the new
        // label with the menu already closed.
        setSelected(selected, clickResult)
        setExpanded(expanded, false)
    }

    @Composable
    private fun translatedText(map: Map<String, String>, item: String) {
        // A key missing from the map is shown as it is. For example, "in-year" shows "In-Year",
        // but a key "custom" would show "custom".
        val disp = map[item] ?: item
        Text(text = disp)
    }

    @Composable
    private fun DropdownTrailingIcon(expanded: MutableState<Boolean>) {
        // The arrow icon reads the same flag as the menu, so it flips whenever the menu opens or
        // closes.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded(expanded))
    }

// The label of a final obligation's button.
@Composable
private fun finalObligationsRow(label: String, scope: RowScope) {
    Text(label)
}

// The colour of the test-mode note, apart from the card's text.
@Composable
private fun noteTextColor(): Color = MaterialTheme.colorScheme.tertiary

// The account's name and NI number at the head of the customer card.
@Composable
private fun showLabeledText(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

// Opens the tax liability adjustments, with the date they were declared ("undeclared" when none is held).
@Composable
private fun ActionButton(date: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 260 dp width keeps the date text at a steady position beside the button.
        Button(onClick = onClick, modifier = Modifier.width(260.dp)) { Text("Tax Liability Adjustments") }
        Spacer(Modifier.width(16.dp))
        Text(date)
    }
}

// Card content: title row with the type dropdown, a progress indicator while computing and the
// trigger button, followed by the table of calculations.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaxCalculationsCardContent(calculations: List<Calculation>, onSelectCalc: (Calculation) -> Unit, onGetHMRCAssist: (Calculation) -> Unit, isComputing: MutableState<Boolean>, onTriggerTaxCalcs: (String) -> Unit, selectedAccount: ActiveAccount, isDropdownExpanded: MutableState<Boolean>, typeLabels: Map<String, String>, selectedType: MutableState<String>, typeKeys: List<String>, colScope: ColumnScope) {
    // The caller's ColumnScope is brought into scope, while the inner Column supplies its own
    // scope for its children.
    with(colScope) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TitleLarge("Tax Calculations")
                // The weighted spacer takes the free width, pushing the dropdown, indicator and
                // button to the row's right edge.
                Spacer(Modifier.weight(1f, true))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box reads the expanded flag and reports clicks through onExpandedChange.
                    // Its content draws the read-only field and the menu.
                    ExposedDropdownMenuBox(
                        expanded = isExpanded(isDropdownExpanded),
                        onExpandedChange = { onExpandedChange(isDropdownExpanded, it) },
                        content = {
                            dropdownMenuBox(
                                typeLabels,
                                selectedType,
                                isDropdownExpanded,
                                typeKeys,
                                this
                            )
                        })
                    // isCalculating(isComputing) decides both the progress indicator here and the
                    // button's enabled flag below, so the button is disabled whenever the
                    // indicator shows.
                    if (isCalculating(isComputing)) {
                        // The size and padding are applied through then, so the padding sits
                        // inside the 24 dp box.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .then(
                                    Modifier
                                        .size(24.dp)
                                        .padding(horizontal = 8.dp)
                                )
                        )
                    } else {
                        // The spacer keeps a gap before the button while no calculation is
                        // running.
                        Spacer(Modifier.width(40.dp))
                    }
                    // The click hands the trigger, the computing state and the selected type to
                    // selectItem rather than calling onTriggerTaxCalcs directly.
                    Button(
                        onClick = {
                            selectItem(
                                onSelect = onTriggerTaxCalcs,
                                isComputing = isComputing,
                                selected = selectedType
                            )
                        },
                        modifier = Modifier.width(200.dp),
                        enabled = !selectedAccount.isOffline() && !isCalculating(isComputing),
                        content = IncomeTaxTabPanelLambdas.triggerTaxLambda
                    )
                }
            }
            // The table sits below the title row, 32 dp away, and gets the same select and assist
            // callbacks.
            TaxCalculationTable(
                calculations,
                onSelectCalc,
                onGetHMRCAssist
            )
        }
    }
}

// Adds the calculations, sorted, as items of the lazy list.
fun TaxLazyListItems(calculations: List<Calculation>, onSelectCalc: (Calculation) -> Unit, onGetHMRCAssist: (Calculation) -> Unit, lazyListScope: LazyListScope) {
    // sortedWith returns a new list and leaves the caller's list untouched. The same sorted list
    // feeds both the content type and each item's content, so an index refers to the same
    // calculation in both.
    val sortedCalcs = calculations.sortedWith(ItemComparator())
    // With a null key, items are identified by position. After the list changes, the scroll
    // position and item state follow indices rather than particular calculations.
    lazyListScope.items(
        count = sortedCalcs.size,
        key = null,
        contentType = ItemContentType(ItemKeySelector, sortedCalcs),
        itemContent = { ItemContentLambda(sortedCalcs, onSelectCalc, onGetHMRCAssist).renderItem(this, it) }
    )
}

// Final tax return

@Composable
fun FinalObligationsCard(obligations: FinalDeclarationObligations?, onClick: (FinalDeclarationObligations.Obligation) -> Unit) {
    // The card uses default elevation, unlike the other cards, which set 4 dp.
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title sits above the table, 12 dp apart.
            TitleLarge("Final Self Assessment Tax Return")
            Row { FinalObligationTable(obligations, onClick) }
        }
    }
}

@Composable
fun FinalObligationTable(obligations: FinalDeclarationObligations?, onClick: (FinalDeclarationObligations.Obligation) -> Unit) {
    // Only the last obligation returned by allObligations is shown. With a null object or no
    // obligations, the list holds just its header row.
    val finalReturn = obligations?.allObligations()?.lastOrNull()
    val items = finalReturn?.let { listOf(it) }.orEmpty()

    // The fixed 220 dp height keeps the table from taking the column's full height.
    LazyColumn(Modifier.padding(8.dp).height(220.dp)) {
        // The header is the list's first item, so it scrolls along with the rows.
        item {
            Row(Modifier.padding(vertical = 6.dp)) {
                Text("Period", modifier = Modifier.padding(end = 12.dp), fontWeight = FontWeight.Bold)
                Text("Due date", modifier = Modifier.padding(end = 12.dp), fontWeight = FontWeight.Bold)
                Text("Status", fontWeight = FontWeight.Bold)
            }
        }
        // Each row's button calls onClick with that row's obligation.
        items(items) { item ->
            FinalObligationsRow(item) { onClick(item) }
        }
    }
}

private fun obligationLabel(item: FinalDeclarationObligations.Obligation): String {
    // A null period_key falls back to the label "Quarter".
    return item.period_key ?: "Quarter"
}

// One obligation, shown as a button with its label
@Composable
fun FinalObligationButton(obligation: FinalDeclarationObligations.Obligation, onClick: () -> Unit) {
    // The label comes from obligationLabel, so an obligation without a period key shows "Quarter".
    val text = obligationLabel(obligation)
    Card {
        TextButton(onClick = onClick) {
            Text(text)
        }
    }
}

// Header row of the tax calculations table.
@Composable
fun TaxCalculationTitleRow() {
    // The widths and weights mirror TaxCalculationRow column for column, so a change must be made
    // in both. The trailing 16 dp spacer matches the list's end padding left for the scrollbar.
    Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "Period", modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
        Text(text = "Timestamp", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(text = "Type", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
        Text(text = "Outcome", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold)
        Text(
            text = "Liability",
            modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Spacer(modifier = Modifier.weight(0.05f))
        Text(
            text = "Action",
            modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.weight(0.05f))
        Text(
            text = "HMRC",
            modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.width(16.dp))
    }
}

// One row of the tax calculations table, with buttons to select the calculation and to ask HMRC for assistance.
@Composable
fun TaxCalculationRow(
    calculation: TaxCalculations.Calculation,
    onSelectTaxCalculation: () -> Unit,
    onGetHMRCAssist: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically
    ) {
        // A period is shown only when both dates are present. If either is missing, a dash is
        // shown.
        Text(
            text = if (calculation.fromDate != null && calculation.toDate != null) {
                DateFormats.DateFormatter.formatPeriod(calculation.fromDate!!, calculation.toDate!!)
            } else {
                "—"
            }, modifier = Modifier.width(120.dp)
        )
        // The raw timestamp is parsed and then reformatted for display through
        // DateFormats.DateFormatter.
        Text(
            text = DateFormats.DateFormatter.formatTimestamp(
                DateFormats.DateFormatter.parseTimestamp(calculation.calculationTimestamp)
            ),
            modifier = Modifier.weight(0.2f)
        )
        Text(text = calculation.calculationType, modifier = Modifier.weight(0.15f))
        // An "error" outcome is shown in bold, and any other outcome in normal weight.
        Text(
            text = calculation.calculationOutcome,
            modifier = Modifier.weight(0.1f),
            fontWeight = if (calculation.calculationOutcome == "error") {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            }
        )
        // The liability is shown with two decimals, so 1234.5 becomes "1234.50". A null liability
        // shows a dash, right-aligned like the header.
        Text(
            text = (calculation.liabilityAmount?.let { d ->
                "%.2f".format(d)
            } ?: "—"),
            modifier = Modifier.weight(0.1f), textAlign = TextAlign.End
        )
        Spacer(modifier = Modifier.weight(0.05f))
        // The View button calls onSelectTaxCalculation. Its text comes from
        // IncomeTaxTabPanelLambdas.viewLambda.
        OutlinedButton(
            onClick = onSelectTaxCalculation,
            modifier = Modifier.weight(0.1f),
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
            content = IncomeTaxTabPanelLambdas.viewLambda
        )
        Spacer(modifier = Modifier.weight(0.05f))
        // The HMRC button calls onGetHMRCAssist, with text from
        // IncomeTaxTabPanelLambdas.assistLambda.
        OutlinedButton(
            onClick = onGetHMRCAssist,
            modifier = Modifier.weight(0.1f),
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
            content = IncomeTaxTabPanelLambdas.assistLambda
        )
    }
}

/**
 * Adds one menu item per key, in list order. Clicking an item stores the key, not its label, and
 * closes the menu.
 */
@Composable
private fun menuItems(
    items: List<String>,
    translations: Map<String, String>,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>,
    scope: ColumnScope
) {
    items.forEach { item ->
        DropdownMenuItem(
            { translatedText(translations, item) },
            { setValueAndResetFlag(item, selected, expanded) }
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

    // The field is read-only and ignores edits. The PrimaryNotEditable anchor makes a click on it
    // open the menu.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        modifier = with(scope) {
            Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        },
        label = IncomeTaxTabPanelLambdas.calculationTypeLambda,
        trailingIcon = { DropdownTrailingIcon(isDropdownOpen) }
    )

    // ExposedDropdownMenu is an extension on the box scope, so it is called through scope and tied
    // to the anchored field.
    scope.ExposedDropdownMenu(
        isExpanded(isDropdownOpen),
        { dismissMenu(isDropdownOpen) }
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

/**
 * This flag is read by both the spinner and the trigger button's enabled check.
 */
private fun isCalculating(isCalculating: MutableState<Boolean>): Boolean {
    return isCalculating.value
}

private fun setCalculating(isCalculating: MutableState<Boolean>, value: Boolean) {

    isCalculating.value = value
}

// Sets the flag and hands the current selection to the callback.
private fun selectItem(
    onSelect: (String) -> Unit,
    isComputing: MutableState<Boolean>,
    selected: MutableState<String>

) {
    // The flag is set before the callback, so the button disables and the spinner shows at once.
    // TaxCalculationsCard clears the flag only when a new calculations list arrives.
    setCalculating(isComputing, true)
    // The stored key, such as "intent-to-amend", is what the trigger callback receives, never its
    // display label.
    onSelect(getSelected(selected))
}
