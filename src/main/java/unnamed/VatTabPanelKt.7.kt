package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn

@Composable
private fun renderObligations(
    viewModel: ForeignPropertyViewModel,
    dialogState: MutableState<Boolean>,
    obligationsState: State<VatObligations?>,
    scope: LazyItemScope,
) {
    val state = readObligationsState(obligationsState)
    // Null obligations still draw the card with an empty list, while the other sections below draw
    // nothing until their value arrives.
    val list = state?.obligations ?: emptyList()
    VatObligationsCard(list) { markObligationSelected(viewModel, dialogState, it) }
}

@Composable
private fun renderLiabilities(
    liabilitiesState: State<VatLiabilities?>,
    scope: LazyItemScope,
) {
    val value = readLiabilitiesState(liabilitiesState)
    // The liabilities card appears only once a value has been loaded.
    if (null != value) {
        liabilitiesCard(value)
    }
}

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
    penaltyListState: State<VatPenalties?>,
    penaltyItemState: State<VatPenalties?>,
    viewModel: ForeignPropertyViewModel,
    dialogState: MutableState<Boolean>,
    obligationsState: State<VatObligations?>,
    liabilitiesState: State<VatLiabilities?>,
    paymentsState: State<VatPayments?>,
    penaltiesState: State<VatPenalties?>,
    scope: LazyListScope,
) {
    // The note row is added only when requested and the account is not verbose, and it always
    // comes first because items show in the order they are added.
    if (showNote && !AccountManager.isVerbose()) {
        scope.item(content = VatTabPanelLambdas.noteLambda)
    }
    // The penalty list row is always added, whatever the state values are.
    scope.item { PenaltyListItem(penaltyListState, penaltyItemState, this) }
    scope.item { renderObligations(viewModel, dialogState, obligationsState, this) }
    scope.item { renderLiabilities(liabilitiesState, this) }
    scope.item { renderPayments(paymentsState, this) }
    scope.item { renderPenalties(penaltiesState, viewModel, this) }
}

private fun handleError(
    viewModel: ForeignPropertyViewModel,
    e: Throwable,
) {
    viewModel.saveRegion(PrintHelper.describeError(e))
}

private fun reportErrors(
    viewModel: ForeignPropertyViewModel,
    errors: List<Throwable>,
) {
    // Each error is described by PrintHelper and stored through saveRegion, one call per error.
    PrintHelper.printImages(errors) { handleError(viewModel, it) }
}

private fun submitReturn(
    viewModel: ForeignPropertyViewModel,
    vat: String,
    vatReturn: VatReturn,
) {
    viewModel.postVatReturn(vat, vatReturn)
}

private fun closeDialog(
    viewModel: ForeignPropertyViewModel,
    dialogState: MutableState<Boolean>,
) {
    // The dialog flag is cleared before the view model publishes its current state.
    writeFlagState(dialogState, false)
    viewModel.publishCurrentState()
}

private fun resetPenaltyDetail(viewModel: ForeignPropertyViewModel) {
    viewModel.setPenaltyDetail(null)
}

private fun clearPenaltyDetail(viewModel: ForeignPropertyViewModel) {
    viewModel.setPenaltyDetail(null)
}

@Composable
private fun renderCloseButton(viewModel: ForeignPropertyViewModel) {
    Button(onClick = { clearPenaltyDetail(viewModel) }, content = VatTabPanelLambdas.closeLambda)
}
