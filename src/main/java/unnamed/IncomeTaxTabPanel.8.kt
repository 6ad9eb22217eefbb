package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

// Final tax return

@Composable
fun FinalObligationsCard(obligations: FinalDeclarationObligations?, onClick: (FinalDeclarationObligations.Obligation) -> Unit) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("Final Self Assessment Tax Return")
            Row { FinalObligationTable(obligations, onClick) }
        }
    }
}

@Composable
fun FinalObligationTable(obligations: FinalDeclarationObligations?, onClick: (FinalDeclarationObligations.Obligation) -> Unit) {
    // Only the last entry of allObligations() is shown. A null obligations or an empty list leaves
    // finalReturn null.
    val finalReturn = obligations?.allObligations()?.lastOrNull()
    // This holds at most one row. When it is empty, only the header row is drawn.
    val items = finalReturn?.let { listOf(it) }.orEmpty()

    // The height is fixed at 220dp. The header is an ordinary item, so it scrolls with the rows.
    LazyColumn(Modifier.padding(8.dp).height(220.dp)) {
        item {
            Row(Modifier.padding(vertical = 6.dp)) {
                Text("Period", modifier = Modifier.padding(end = 12.dp), fontWeight = FontWeight.Bold)
                Text("Due date", modifier = Modifier.padding(end = 12.dp), fontWeight = FontWeight.Bold)
                Text("Status", fontWeight = FontWeight.Bold)
            }
        }
        items(items) { item ->
            FinalObligationsRow(item) { onClick(item) }
        }
    }
}

private fun obligationLabel(item: FinalDeclarationObligations.Obligation): String {
    // A null period_key shows as "Quarter".
    return item.period_key ?: "Quarter"
}

// One obligation, shown as a button with its label
@Composable
fun FinalObligationsRow(obligation: FinalDeclarationObligations.Obligation, onClick: () -> Unit) {
    val text = obligationLabel(obligation)
    Card {
        TextButton(onClick = onClick) {
            Text(text)
        }
    }
}
