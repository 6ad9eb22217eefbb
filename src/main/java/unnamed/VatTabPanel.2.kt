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
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatLiabilities

@Composable
fun VatLiabilitiesTable(
    liabilities: List<VatLiabilities.Liability>
) {
    // An empty list shows a single message instead of a header row with no entries beneath it.
    if (liabilities.isEmpty()) {
        Text(text = "No VAT liabilities", fontSize = 18.sp)
    } else {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top=0.dp, end=16.dp, bottom=0.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                VatLiabilityTitleRow()
                // Rows appear in list order, directly under the header, spaced 4dp apart.
                liabilities.forEach { VatLiabilityRow(it) }
            }
        }
    }
}

@Composable
fun VatLiabilityTitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights are shared out in proportion, so these add to 0.85 and still fill the row.
        // Period takes 0.2/0.85, about 23.5% of the width. Each liability row lines up with this
        // header only if it uses the same weights.
        Text("Period", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Type", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Original", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Text("Outstanding", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Text("Due", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
