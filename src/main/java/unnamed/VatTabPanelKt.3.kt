package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.VatPenalties

/**
 * With an empty list only the header row is drawn.
 */
@Composable
fun VatLateSubmissionPenaltiesTable(details: List<VatPenalties.LateSubmissionPenalty.Detail>) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Table Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Header and row cells use the same weights, so the columns line up. Weights are
                // relative: 0.2 + 5 × 0.15 = 0.95, so Period gets about 21% of the row and each
                // other column about 16%.
                Text(
                    text = "Period", modifier = Modifier.weight(0.2f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Status",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Category",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Created", modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
                // Money columns are right-aligned in both the header and the rows, so the figures
                // sit under their headings.
                Text(
                    text = "Charge",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "Outstanding",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
            }
            // Table Rows
            details.forEach { detail ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The period shows only when both ends are present. A range with one end
                    // missing falls back to "N/A".
                    Text(
                        text = if (detail.vatPeriodFrom != null && detail.vatPeriodTo != null) "${
                            DateFormats.DateFormatter.formatDate(
                                detail.vatPeriodFrom
                            )
                        } - ${DateFormats.DateFormatter.formatDate(detail.vatPeriodTo)}" else "N/A",
                        modifier = Modifier.weight(0.2f)
                    )
                    Text(text = detail.penaltyStatus ?: "-", modifier = Modifier.weight(0.15f))
                    Text(
                        text = detail.penaltyCategory ?: "-",
                        modifier = Modifier.weight(0.15f)
                    )
                    Text(
                        text = detail.penaltyCreationDate?.let {
                            DateFormats.DateFormatter.formatDate(
                                it
                            )
                        } ?: "-", modifier = Modifier.weight(0.15f)
                    )
                    // String.format uses the default locale, so 12.5 shows as "£12.50" here but
                    // may use a comma separator in other locales.
                    Text(
                        text = detail.chargeAmount?.let { "£%.2f".format(it) } ?: "-",
                        modifier = Modifier.weight(0.15f),
                        textAlign = TextAlign.End
                    )
                    // A null outstanding amount counts as 0.0, so only a positive balance is bold.
                    // Zero, negative or missing amounts stay normal weight.
                    Text(
                        text = detail.chargeOutstandingAmount?.let { "£%.2f".format(it) } ?: "-",
                        modifier = Modifier.weight(0.15f),
                        fontWeight = if ((detail.chargeOutstandingAmount ?: 0.0) > 0.0) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}
