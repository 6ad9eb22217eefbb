package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn

/**
 * Reading value during composition subscribes the caller, so a change to the state recomposes it.
 */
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

/**
 * Assigning value schedules recomposition of everything that read this state.
 */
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
private fun renderVatTabPanel(gw: ForeignPropertyViewModel) {
    VatTabPanel(gw)
}

@Composable
private fun ColumnScope.renderCustomerInfoCard(info: VatCustomerInfo?, s: String) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The padded Column is emitted even when info is null, so a null info leaves empty padded
        // space rather than removing the card.
        if (info != null) {
        // SpaceBetween lays the title, registration line and optional flat-rate line across one
        // row, pushing the first and last to the edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TitleLarge("VAT Registration")

            // s leads the line, so s = "Registered" shows "Registered since " followed by the
            // formatted regDate.
            Text(
                "$s since ${DateFormatter.format(info.regDate)}",
            )

            // This text appears only when flatRateScheme is non-null, leaving the row with two
            // children otherwise.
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
private fun renderCustomerInfoSection(s: String, info: VatCustomerInfo?) {
    VatCustomerInfoCard(s, info)
}
