package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.TaxCalculations

// Header row of the tax calculations table.
@Composable
fun TaxCalculationTitleRow() {
    // Column widths and weights here must match those in TaxCalculationRow, or the headings drift
    // out of line with the cells below them.
    Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "Period", modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
        // Weights share out the width left after the fixed 120.dp period column. They total 0.85,
        // so this 0.2 column gets about 24% of that width.
        Text(text = "Timestamp", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(text = "Type", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
        Text(text = "Outcome", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold)
        Text(
            text = "Liability",
            modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Spacer(modifier = Modifier.weight(0.05f))
        Text(
            text = "Action",
            modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.weight(0.05f))
        Text(
            text = "HMRC",
            modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.width(16.dp))
    }
}

// One row of the tax calculations table, with buttons to select the calculation and to ask HMRC for assistance.
@Composable
fun TaxCalculationRow(
    calculation: TaxCalculations.Calculation,
    onSelectTaxCalculation: () -> Unit,
    onGetHMRCAssist: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically
    ) {
        // A period is shown only when both dates are present. Otherwise the cell shows a dash.
        Text(
            text = if (calculation.fromDate != null && calculation.toDate != null) {
                DateFormats.DateFormatter.formatPeriod(calculation.fromDate!!, calculation.toDate!!)
            } else {
                "—"
            }, modifier = Modifier.width(120.dp)
        )
        Text(
            text = DateFormats.DateFormatter.formatTimestamp(
                DateFormats.DateFormatter.parseTimestamp(calculation.calculationTimestamp)
            ),
            modifier = Modifier.weight(0.2f)
        )
        Text(text = calculation.calculationType, modifier = Modifier.weight(0.15f))
        Text(
            text = calculation.calculationOutcome,
            modifier = Modifier.weight(0.1f),
            fontWeight = if (calculation.calculationOutcome == "error") {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            }
        )
        // "%.2f" follows the device's default locale, so 1234.5 shows as "1234.50" with no
        // thousands grouping, and some locales use a comma as the decimal separator.
        Text(
            text = (calculation.liabilityAmount?.let { d ->
                "%.2f".format(d)
            } ?: "—"),
            modifier = Modifier.weight(0.1f), textAlign = TextAlign.End
        )
        Spacer(modifier = Modifier.weight(0.05f))
        OutlinedButton(
            onClick = onSelectTaxCalculation,
            modifier = Modifier.weight(0.1f),
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
            content = IncomeTaxTabPanelLambdas.INSTANCE.getViewLambda()
        )
        Spacer(modifier = Modifier.weight(0.05f))
        OutlinedButton(
            onClick = onGetHMRCAssist,
            modifier = Modifier.weight(0.1f),
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
            content = IncomeTaxTabPanelLambdas.INSTANCE.getAssistLambda()
        )
    }
}
