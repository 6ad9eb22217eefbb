package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails

/**
 * Renders the VAT financial details as stacked sections: totals, interest, then each document with
 * its line-item table.
 */
@Composable
private fun showFinancialDetails(details: VatFinancialDetails) {
    // The whole panel scrolls as one column, so every document and line item is composed at once
    // rather than lazily.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each section is omitted entirely when its object is null. Within a section, each null
        // amount drops only its own line.
        details.totalisations?.let { totals ->
            Text("Totalisations", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            totals.totalOverdue?.let {
                // "%.2f" rounds to two places with no thousands grouping, so 1234.5 shows as
                // "£1234.50". The decimal separator follows the default locale.
                Text("Overdue: £%.2f".format(it))
            }
            totals.totalNotYetDue?.let {
                Text("Not Yet Due: £%.2f".format(it))
            }
            totals.totalBalance?.let {
                Text("Balance: £%.2f".format(it))
            }
            totals.totalCredit?.let {
                Text("Credit: £%.2f".format(it))
            }
            totals.totalCleared?.let {
                Text("Cleared: £%.2f".format(it))
            }
            // The divider closes the section, so it appears only when the section itself is shown.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }

        details.additionalReceivableTotalisations?.let { totals ->
            Text("Interest", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            totals.interestPostedAmount?.let {
                Text("Interest Posted: £%.2f".format(it))
            }
            totals.interestAccruingAmount?.let {
                Text("Interest Accruing: £%.2f".format(it))
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }

        // An empty document list is treated like null, so no "Documents" heading appears with
        // nothing under it.
        details.documentDetails?.takeIf { it.isNotEmpty() }?.let { docs ->
            Text("Documents", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            docs.forEachIndexed { index, doc ->
                if (index > 0) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                }
                // Dates row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // With SpaceBetween, if only one date is present it sits alone at the start of
                    // the row.
                    doc.postingDate?.let {
                        Text("Posted: ${DateFormatter.formatDate(it)}")
                    }
                    doc.issueDate?.let {
                        Text("Issued: ${DateFormatter.formatDate(it)}")
                    }
                }
                // Amount row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    doc.documentTotalAmount?.let {
                        Text("Total: £%.2f".format(it))
                    }
                    doc.documentClearedAmount?.let {
                        Text("Cleared: £%.2f".format( it))
                    }
                    doc.documentOutstandingAmount?.let {
                        // Bold only when the outstanding amount is above zero, so a fully cleared
                        // document (zero) or an overpaid one (negative) renders in normal weight.
                        Text("Outstanding: £%.2f".format( it), fontWeight = if (it > 0) FontWeight.Bold else FontWeight.Normal )
                    }
                }
                // Interest totals
                doc.documentInterestTotals?.let { interest ->
                    interest.interestPostedAmount?.let {
                        Text("Interest Posted: £%.2f".format( it))
                    }
                    interest.interestAccruingAmount?.let {
                        Text("Interest Accruing: £%.2f".format(it))
                    }
                }
                // Line items
                doc.lineItemDetails?.takeIf { it.isNotEmpty() }?.let { items ->
                    Column(
                        modifier = Modifier.padding(start = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Table header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The header weights 0.35, 0.3, 0.2 and 0.15 sum to 1.0 and must match
                            // the row cells below, or the header and the data columns will not
                            // line up.
                            Text(
                                "Description",
                                modifier = Modifier.weight(0.35f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Period",
                                modifier = Modifier.weight(0.3f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Due",
                                modifier = Modifier.weight(0.2f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Text(
                                "Amount",
                                modifier = Modifier.weight(0.15f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.End
                            )
                        }
                        // Table rows
                        items.forEach { item ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // A missing value still renders "-" rather than skipping the cell,
                                // so later cells keep their column position.
                                Text(
                                    item.chargeDescription ?: "-",
                                    modifier = Modifier.weight(0.35f),
                                    fontSize = 12.sp
                                )
                                // A period needs both dates. If either one is null the whole cell
                                // shows "-" instead of a half-open range.
                                Text(
                                    if (item.periodFromDate != null && item.periodToDate != null)
                                        "${DateFormatter.formatDate(item.periodFromDate)} - ${DateFormatter.formatDate(item.periodToDate)}"
                                    else "-",
                                    modifier = Modifier.weight(0.3f),
                                    fontSize = 12.sp
                                )
                                Text(
                                    item.netDueDate?.let { DateFormatter.formatDate(it) } ?: "-",
                                    modifier = Modifier.weight(0.2f),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                                Text(
                                    item.amount?.let { "£%.2f".format(it) } ?: "-",
                                    modifier = Modifier.weight(0.15f),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
