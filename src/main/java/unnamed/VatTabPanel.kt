package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments

@Composable
fun VatCustomerInfoCard(vrn: String, vatCustomerInfo: VatCustomerInfo?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderCustomerInfoCard(vatCustomerInfo, vrn)
    }
}

@Composable
fun VatObligationsCard(vatObligations: List<VatObligations.VatObligation>,
                       onSelectVatObligation: (VatObligations.VatObligation) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderObligationsCard(vatObligations, onSelectVatObligation)
    }
}

@Composable
fun VatPaymentsCard(vatPayments: VatPayments) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderPaymentsCard(vatPayments)
    }
}

@Composable
fun VatPaymentsTable(payments: List<VatPayments.Payment>) {
    // An empty list shows a message instead of the table, so a title row with no payments under it
    // is never drawn.
    if (payments.isEmpty()) {
        Text("No VAT payments", fontSize = 18.sp)
    } else {
            Box(modifier = Modifier
                .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The 16.dp end padding keeps every row clear of the right edge.
            Column(modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                   verticalArrangement = Arrangement.spacedBy(4.dp))
            {
                paymentTitleRow()
                // Rows follow the list's own order; nothing here sorts or filters payments.
                for (payment in payments) {
                    paymentRow(payment)
                }
            }
        }
    }
}
