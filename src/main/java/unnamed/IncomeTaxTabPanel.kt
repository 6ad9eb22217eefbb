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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.TaxCalculations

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
    val showLoading = remember { mutableStateOf(false) }
    // Set by the action button; the AdjustmentsDialog stays open while this is true, and
    // hideDialog is given this state.
    val score = remember { mutableStateOf(false) }
    // After 20 seconds the loading indicator is no longer shown
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this timer once, when the panel enters composition. Tax data
        // arriving later does not restart it, but leaving and re-entering the tab does.
        delay(20000.milliseconds)
        showLoading.value = true
    }

    val selectedObligation = appModel.selectedObligation.collectAsState()
    val calc = appModel.individualCalculation.collectAsState()
    val hmrcAssistCalc = appModel.calculationWithAssistFlow.collectAsState()
    // Null tax data becomes an empty list, so the calculations card still renders, just with no
    // rows.
    val list = taxCalculations?.calculations ?: emptyList()

    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The spinner shows only while there is no tax data, the account is online and the timeout
        // has not passed. Offline accounts go straight to the cards with an empty list.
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
                    TaxCustomerInfoCard(activeAccount, appModel.isSessionActive)
                    val obligation = selectedObligation.value
                    // With no selected obligation, the button gets an empty string as its date.
                    val date = obligation?.submittedOnOrUndeclared ?: ""
                    ActionButton(date) { score.value = true }
                    // weight(1f) gives the calculations card the leftover height, keeping the
                    // final obligations card below it.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        TaxCalculationsCard(
                            activeAccount,
                            list,
                            onSelect = { period ->
                                appModel.emitSelection(activeAccount, period)
                            },
                            onView = { calculation -> appModel.viewCalculation(calculation) },
                            onOpen = { calculation -> appModel.openCalculation(calculation)
                            }

                        )
                    }
                    FinalObligationsCard(
                        finalObligations,
                        onSelectFinalObligation
                    )
                }

            }
        }

        if (score.value) {
            val subTitle = appModel.submissionStates.collectAsState(SubmissionState.Pending(appModel.isSessionActive))
            val stateB = appModel.subtitle.collectAsState()
            val latestObligation = appModel.latestObligation.collectAsState()

            // These states are remembered inside the dialog branch, so closing the dialog discards
            // them and reopening starts fresh.
            val editable = remember { mutableStateOf<DeclarationObligations.ObligationItem?>(null) }
            val selected = remember { mutableStateOf<DeclarationObligations.ObligationItem?>(null) }

            val initialized = remember { mutableStateOf(false) }

            // Read once when the dialog opens; later selection changes do not update it, only the
            // callback below can set it.
            val noObligation = remember { mutableStateOf(selectedObligation.value == null) }

            // Until initialized is true, these run on every recomposition, so the dialog keeps
            // tracking the latest and selected obligations.
            if (noObligation.value && !initialized.value
            ) {
                editable.value = latestObligation.value
            }
            if (!initialized.value) {
                    selected.value = selectedObligation.value
            }
            AdjustmentsDialog(
                    activeAccount,
                    appModel.isSessionActive,
                    activeAccount.isAgent(),
                    selected.value,
                    editable.value,
                    subTitle.value,
                    { list ->
                        acknowledgeList(list)
                    },
                    { item ->
                        onObligationPicked(appModel, initialized, stateB, item)
                    },
                    { noObligation.value = true },
                    {
                        appModel.submitState(activeAccount, stateB)
                    }
                ) { appModel.hideDialog(score) }

        }
        // Dialogs are drawn after the main content in the same Box, so they sit on top of it, and
        // each one opens independently of the others.
        val individualCalculation = calc.value
        if (individualCalculation != null) {
                    val mutable = appModel.submissionStates.collectAsState(SubmissionState.Pending(appModel.isSessionActive))
                showTaxCalculationDialog(
                        activeAccount,
                        appModel.isSessionActive,
                        mutable.value,
                        individualCalculation,
                        { first, second -> appModel.emitPair(activeAccount, first, second) },
                        { calculations -> appModel.printCalculations(calculations) }
                ) { appModel.clearCalculation() }
                }
        val assistPair = hmrcAssistCalc.value
        if (assistPair != null) {
            HMRCAssistDialog(activeAccount, assistPair, { appModel.mapErrors(it) }
    ) { appModel.resetCalculation() }
        }
    }
}
