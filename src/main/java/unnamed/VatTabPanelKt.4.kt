package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.VatPenalties

/**
 * Renders one header row and one row per penalty detail. Each row's button hands that row's detail
 * to onGetPenaltyFinancialDetails.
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
                // Header weights must match the row cell weights one for one or the columns
                // misalign. They sum to 1.00 (0.20 + 0.15 + 3 × 0.12 + 0.15 + 0.14).
                Text("Period", modifier = Modifier.weight(0.20f), fontWeight = FontWeight.Bold)
                Text("Status", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
                Text("Posted", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Paid", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Outstanding", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Due", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("Action", modifier = Modifier.weight(0.14f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // An empty list leaves only the header row.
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
                    // Posted is always shown, with two decimals, e.g. 12.5 becomes "£12.50".
                    // String.format uses the default locale, so the decimal separator can vary.
                    Text(
                        text = "£%.2f".format(detail.penaltyAmountPosted),
                        modifier = Modifier.weight(0.12f),
                        textAlign = TextAlign.End
                    )
                    // A null amount shows "-" rather than "£0.00".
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
                    // The button takes the Action column's 0.14 weight like the header cell.
                    Button(
                        onClick = { onGetPenaltyFinancialDetails(detail) },
                        modifier = Modifier.weight(0.14f),
                        content = VatTabPanelLambdas.instance.getDetailsLambda()
                    )
                }
            }
        }
    }
}
