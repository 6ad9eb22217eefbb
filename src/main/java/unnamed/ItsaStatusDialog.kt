/*
 * Shows one individual's ITSA status as a scrollable dialog. ItsaStatusDialog hands showDialog a
 * content lambda that lists one ItsaTaxYearSection per status element. Each section prints its tax
 * year and one ItsaDetailRow per detail, and each row lays out label/value pairs through
 * StatusField. Data only flows down from the IndividualItsaStatus argument, and nothing is stored
 * or changed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus

@Composable
fun ItsaStatusDialog(
    nino: String,
    individualItsaStatus: IndividualItsaStatus,
    onDismiss: () -> Unit
) {
    // The title embeds nino, the size is fixed at 700.dp and 500.dp, and the trailing lambda
    // supplies the dialog body.
    showDialog("Individual ITSA Status for $nino", null, 700.dp, 500.dp, false, onDismiss, null, {
        val statusList = individualItsaStatus.statusList
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // LazyColumn composes sections as they scroll into view, so a long status list doesn't
            // compose every year at once.
            items(statusList) { statusItem ->
                ItsaTaxYearSection(statusItem)
            }
        }
    })
}

@Composable
private fun ItsaTaxYearSection(statusElement: IndividualItsaStatus.ItsaStatusElement) {
    // A null "taxYear" value shows as "Unknown", and any other value is shown through toString.
    val taxYearId = (statusElement.getDataValue("taxYear")?.toString()) ?: "Unknown"
    val detailList = statusElement.detailList
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Tax Year: $taxYearId",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // An empty detailList shows a placeholder line instead of a bare heading.
        if (detailList.isNotEmpty()) {
            for (detail in detailList) {
                ItsaDetailRow(detail)
                // A divider follows every row, including the last.
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            }
        } else {
            Text(text = "No status details available.", modifier = Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
private fun ItsaDetailRow(detail: IndividualItsaStatus.StatusDetail) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val submittedOn = detail.submittedOn
        val submittedAt = DateFormatter.format(submittedOn)
        val status = detail.status
        val statusReason = detail.statusReason
        StatusField("Status", status)
        // A null reason still shows the "Reason" label, with an empty value.
        StatusField("Reason", statusReason ?: "")
        StatusField("Submitted at", submittedAt)
    }
}

@Composable
private fun StatusField(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 200.dp label column keeps values aligned from row to row, and longer labels
        // wrap inside it.
        Text(
            text = "$label:",
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(200.dp) // limite largeur de la partie "label"
        )
        Text(text = value)
    }
}
