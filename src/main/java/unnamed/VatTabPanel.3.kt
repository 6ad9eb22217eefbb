package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatPenalties

@Composable
fun VatLiabilityRow(liability: VatLiabilities.Liability) {
    // Weights total 0.85, so each column gets its weight divided by 0.85 of the row: period and
    // type about 23.5% each, and each of the three 0.15 columns about 17.6%.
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

        // Two decimal places, so 12.5 shows as £12.50.
        Text(
            text = String.format("£%.2f", liability.originalAmount),
            modifier = Modifier.weight(0.15f),
            textAlign = TextAlign.End
        )

        // A null outstanding amount shows "-" in normal weight. Only an amount above zero is bold,
        // so zero and negatives stay normal.
        Text(
            text = liability.outstandingAmount?.let { String.format("£%.2f", it) } ?: "-",
            modifier = Modifier.weight(0.15f),
            fontWeight = if (liability.outstandingAmount != null && liability.outstandingAmount > 0)
                FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End
        )

        // A missing due date shows "-".
        Text(
            text = liability.due?.let { DateFormatter.formatDate(it) } ?: "-",
            modifier = Modifier.weight(0.15f),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun VatPenaltiesCard(
    vatPenalties: VatPenalties,
    onGetPenaltyFinancialDetails: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
    }
}
