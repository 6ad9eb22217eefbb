package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPenalties

@Composable
fun VatObligationTitleRow () {
    // Column weights must match VatObligationRow so headers line up; weights are relative, so the
    // 0.15 left over from 1.0 is shared out proportionally.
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
@Composable
fun VatObligationRow (
        obligation: VatObligations.VatObligation,
        onSelectObligation: () -> Unit

) {
    val dueInDays = obligation.dueInDays
    // pastEnd holds when compareToToday returns zero or less for the period end.
    val pastEnd = DateFormats.DateFormatter.compareToToday(obligation.end) <= 0
    // Emphasis and colour depend on how soon the obligation falls due
    val (weight, color) = when {
        // Order matters because the first match wins, so zero or negative dueInDays also gets the
        // error colour. For example, 5 gives warning, 20 with pastEnd gives notice, and 20
        // otherwise gives normal.
        dueInDays <= 1   -> Pair(FontWeight.Bold, MaterialTheme.colorScheme.error)
        dueInDays <= 7   -> Pair(FontWeight.Bold, ObligationColors.warningColor())
        (dueInDays <= 38) && pastEnd
                      -> Pair(FontWeight.Bold, ObligationColors.noticeColor())
        else       -> Pair(FontWeight.Normal, MaterialTheme.colorScheme.onSurfaceVariant)
    }

    Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
    ) {
        Text(obligation.period, modifier = Modifier.weight(0.3f), color = color, fontWeight = weight)
        Text(obligation.dueBy,
             modifier = Modifier.weight(0.2f),
             color = color,
             fontWeight = weight)
        Text(obligation.statusDescription, modifier = Modifier.weight(0.2f), color = color, fontWeight = weight)

        // The label changes with open, but both labels call the same onSelectObligation.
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

private fun markObligationSelected (
        viewModel: ForeignPropertyViewModel,
        stateDone: MutableState<Boolean>,
        obligation : VatObligations.VatObligation
) {
    // The obligation is stored before stateDone flips, so anything reacting to stateDone finds it
    // already set.
    viewModel.setVatObligation(obligation)
    stateDone.value = true
}

private fun selectPenaltyDetail(viewModel: ForeignPropertyViewModel, penalty: VatPenalties.LatePaymentPenalty.VatPenaltyDetail) {
    viewModel.setPenaltyDetail(penalty)
}

@Composable
private fun PenaltyListItem (
        accountState: State<ActiveAccount?>,
        customerInfo: State<VatCustomerInfo?>,
        lazyItemScope: LazyItemScope
) {
    // Falls back to "???" when there is no account or no account name.
    val accountName = (readAccountState(accountState)?.getAccountName() ) ?: "???"
    VatCustomerInfoCard(accountName, readCustomerInfoState(customerInfo))
}
