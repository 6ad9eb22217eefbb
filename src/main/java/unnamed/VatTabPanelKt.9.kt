package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPenalties

@Composable
private fun updatePenaltiesPanel(
    penalties: VatPenalties,
    onPenaltyClick: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
) {
    VatPenaltiesCard(penalties, onPenaltyClick)
}

@Composable
private fun updateLateSubmissionDetails(details: List<VatPenalties.LateSubmissionPenalty.Detail>) {
    vatLateSubmissionPenaltiesTable(details)
}

private fun onPenaltyDetailClick(
    onPenaltyClick: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
    detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail,
) {
    onPenaltyClick(detail)
}

@Composable
private fun updateObligationListPanel(
    obligations: List<VatPenalties.LatePaymentPenalty.VatPenaltyDetail>,
    onObligationClick: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
) {
    // The list holds late-payment penalty details, and a click passes the chosen detail to
    // onObligationClick unchanged.
    VatLatePaymentPenaltiesTable(obligations, onObligationClick)
}

/**
 * Plain function like onPenaltyDetailClick, so it can run inside a click handler outside
 * composition.
 */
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
    vatObligationTable(obligations, onObligationClick)
}

@Composable
private fun updateEmptyPanel() {
    // The empty panel draws only the title row, with no obligation rows beneath it.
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
