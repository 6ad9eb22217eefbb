package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

@Composable
fun FinalObligationTable(
    fdObligations: FinalDeclarationObligations?,
    onDoReturn: (FinalDeclarationObligations.Obligation) -> Unit,
) {
    // A null obligations object is treated like an empty list, so the card shows the message
    // instead of failing.
    val items = fdObligations?.obligations ?: emptyList()
    Box(Modifier.fillMaxWidth()) {
        if (items.isEmpty()) {
            Text("No matching Final obligations", fontSize = 18.sp)
        } else {
            val listState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(items) { item ->
                    // data rows
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(item.periodKey, modifier = Modifier.weight(0.2f))
                        // A missing due date leaves the cell blank so the columns stay aligned.
                        Text((item.dueDate ?: ""), modifier = Modifier.weight(0.2f))
                        Text(item.status, modifier = Modifier.weight(0.2f))
                        // Same fixed 200.dp width as the "Action" header, so buttons line up under
                        // it.
                        Box(
                            Modifier
                                .width(200.dp)
                                .padding(0.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Each button captures its own row's obligation, so the callback gets
                            // the one that was clicked.
                            Button(onClick = { onDoReturn(item) }) {
                                Text("Submit")
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun FinalDeclarationObligationsCard(
    obligations: FinalDeclarationObligations?,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        finalObligationHeader()
        FinalObligationTable(obligations, onSelectFinalObligation)
    }
}

@Composable
fun finalObligationHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Column widths here must match the data rows in FinalObligationTable: three equal weights
        // share whatever is left after the fixed 200.dp action column, so each gets a third.
        // Change both places together.
        Text("Tax Year", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.2f))
        Text("Due by", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.2f))
        Text("Status", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.2f))
        Text(
            "Action",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(200.dp),
            textAlign = TextAlign.Center
        )
    }
}
