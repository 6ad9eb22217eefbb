package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatObligations

// Draws the VAT obligations table: an empty-state message, or a title row followed by one row per obligation.
@Composable
fun VatObligationTable(
    obligations: List<VatObligations.VatObligation>,
    onSelectObligation: (VatObligations.VatObligation) -> Unit
) {
    if (obligations.isEmpty()) {
        Text("No matching VAT obligations",
            fontSize = 18.sp)
        // Returning here means an empty list shows only the message, never the title row.
        return
    }

    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title row comes before any obligation rows.
            VatObligationTitleRow()
            for (obligation in obligations) {
                // Caching each row's click lambda, keyed on the callback and the obligation, hands
                // VatObligationRow the same instance across recompositions; a new lambda is built
                // only when either key changes.
                VatObligationRow(obligation, remember(onSelectObligation, obligation) { { onSelectObligation(obligation) } })
            }
        }
    }

}
