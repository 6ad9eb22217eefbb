package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A business tab's annual allowances and adjustments for the tax year: when they are due, whether
 * the authority holds them, and the button that opens them to prepare (or view and amend).
 */
@Composable
fun AnnualAllowAndAdjustPanel(
    taxYear: String,
    ukpAnnualAllowAndAdjustsIsNotNull: Boolean,
    onSelectChangeAnnualAllowAndAdjust: () -> Unit,
    fnShowEOPS: (() -> Unit)?,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TitleLarge("Annual Allowances and Adjustments")
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // "2024-25" is due by 31st Jan 2026.
                Text(taxYear, modifier = Modifier.width(160.dp))
                Text("Due by 31st Jan ${(taxYear.take(4).toIntOrNull() ?: -2) + 2}", modifier = Modifier.width(240.dp))
                Text(if (ukpAnnualAllowAndAdjustsIsNotNull) "Declared" else "Undeclared", modifier = Modifier.weight(1f))
                if (fnShowEOPS != null) {
                    OutlinedButton(onClick = fnShowEOPS, modifier = Modifier.width(200.dp)) { Text("End of Period Statement") }
                    Spacer(Modifier.width(24.dp))
                }
                Button(onClick = onSelectChangeAnnualAllowAndAdjust, modifier = Modifier.width(200.dp)) {
                    Text(if (ukpAnnualAllowAndAdjustsIsNotNull) "View / Amend" else "Prepare")
                }
            }
        }
    }
}
