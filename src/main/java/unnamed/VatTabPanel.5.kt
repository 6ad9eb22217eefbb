package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments

/**
 * Clicks are passed straight through to the table; the card handles none itself, so the caller
 * decides what a chosen obligation does.
 */
@Composable
fun VatObligationsCard(
    list: List<VatObligations.VatObligation>,
    onClick: (VatObligations.VatObligation) -> Unit) {
    PanelCard {
        // Padding and spacing match the payments and liabilities cards; change all three together
        // to keep them alike.
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Obligations")
            vatObligationTable(
                list = list,
                onClick = onClick
           )
        }
    }
}

/**
 * Only payments.payments is rendered here.
 */
@Composable
fun VatPaymentsCard(payments: VatPayments) {
    PanelCard {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Payments")
            VatPaymentsTable(payments.payments)
        }
    }
}

@Composable
fun VatLiabilitiesCard(liabilities: VatLiabilities) {
    PanelCard {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("VAT Liabilities")
            VatLiabilitiesTable(liabilities.liabilities)
        }
    }
}
