package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.TaxCalculations

// Income tax tab panel: the final obligations row with its button, plus the small
// state readers, writers and event handlers the panel uses.
@Composable
fun FinalObligationsRow(
    obligationDetail: FinalDeclarationObligations.Obligation,
    onSelect: () -> Unit
) {
    // The three text columns each have weight 0.2, so they split equally the width left after the
    // fixed 200dp button.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = obligationDetail.taxYear, modifier = Modifier.weight(0.2f))
        // Final declaration is due on 31st January, two years after the tax year's starting year
        val endYear = obligationDetail.taxYear.take(4).toIntOrNull() ?: -2
        // For "2023-24", take(4) gives 2023 and the text reads "31st Jan 2025". A non-numeric
        // prefix falls back to -2, so the year shows as 0.
        Text(text = "31st Jan ${endYear + 2}", modifier = Modifier.weight(0.2f))
        Text(
            text = if (obligationDetail.fulfilled) "Declared" else "Undeclared",
            modifier = Modifier.weight(0.2f)
        )
        Button(
            onClick = onSelect,
            modifier = Modifier.width(200.dp)
        ) {
            // A fulfilled obligation offers "View / Amend"; an unfulfilled one offers "Prepare".
            // The Button's row scope is passed along with the label.
            finalObligationsRow(if (obligationDetail.fulfilled) "View / Amend" else "Prepare", this)
        }
    }
}

private fun show(dialog: MutableState<Boolean>) { dialog.value = true }
private fun submitSelection(vm: ForeignPropertyViewModel, account: ActiveAccount, taxYear: String) { vm.triggerTaxCalculation(account, taxYear) }
private fun acceptCalculation(vm: ForeignPropertyViewModel, calculation: TaxCalculations.Calculation) { vm.setCalculation(calculation) }
private fun amendCalculation(vm: ForeignPropertyViewModel, calculation: TaxCalculations.Calculation) { vm.setCalculationWithAssist(calculation) }
@Suppress("UNUSED_PARAMETER") private fun ignore(list: List<*>) {}
private fun confirmAdjustment(vm: ForeignPropertyViewModel, prompt: MutableState<Boolean>, reasonRaw: State<String>, adjustment: TaxLiabilityAdjustments) {
    // The prompt flag is raised before the post call, so it stays set even if posting throws.
    prompt.value = true
    vm.postTaxLiabilityAdjustments((reasonRaw.value), adjustment)
}
private fun showConfirmAmend(prompt: MutableState<Boolean>) { prompt.value = true }
private fun resetAmendment(vm: ForeignPropertyViewModel, account: ActiveAccount, reasonRaw: State<String>) {
    // The adjustment to delete is identified by the account's UTR together with the current reason
    // text.
    vm.deleteTaxLiabilityAdjustments(account.getUtr(), reasonRaw.value)
}
private fun dismiss(vm: ForeignPropertyViewModel, dialog: MutableState<Boolean>) {
    // The dialog flag is cleared first, and then the view model republishes its current state.
    dialog.value = false
    vm.publishCurrentState()
}
private fun acceptDeclaration(vm: ForeignPropertyViewModel, account: ActiveAccount, taxYear: String, nino: String) {
    vm.confirmTaxDeclaration(account, taxYear, nino)
}
private fun showPrintNotice(vm: ForeignPropertyViewModel, list: List<*>) {
    vm.saveTaxYear("Printing of Tax Calculations is still to be implemented")
}
/**
 * Passing null clears the held calculation.
 */
private fun discardCalculation(vm: ForeignPropertyViewModel) { vm.setCalculation(null) }
private fun uiStateOf(state: State<SubmissionState>) = state.value
private fun logSubmitError(vm: ForeignPropertyViewModel, error: Throwable) {
    vm.saveRegion(PrintHelper.describeError(error))
}
private fun onSubmitErrors(vm: ForeignPropertyViewModel, list: List<Throwable>) {
    // Each error is described and stored through saveRegion, one call per error in the list.
    PrintHelper.printImages(list) { logSubmitError(vm, it) }
}
/**
 * Passing null clears the calculation that was set together with its assist data.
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
