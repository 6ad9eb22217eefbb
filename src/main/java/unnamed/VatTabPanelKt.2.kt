package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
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
import uk.co.norviria.pcitsabridge.data.VatPayments

/**
 * Weights and alignments must stay equal to VatPaymentRow's so headings line up with their
 * columns.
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

@Composable
fun VatLiabilitiesCard(vatLiabilities: VatLiabilities) : Unit {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderLiabilitiesCard(vatLiabilities)
    }
}
