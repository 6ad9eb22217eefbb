/*
 * Builds a dialog that reports one BusinessDetail as a scrolling list of titled sections.
 * BusinessDetailDialog passes AppDialog.showDialog a fixed title, a size of 800 by 700 dp and the
 * dismiss callback, with BusinessDetailContent as the body. That body is a LazyColumn whose
 * entries are added by populateItems. Each section pairs SectionHeader with either an InfoTable of
 * label/value pairs or a column of address text. Basic Information and Important Dates are always
 * added, while the address, quarterly reporting and latency sections are added only when they have
 * something to show.
 */
package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.BusinessDetail

/**
 * Displays a dialog with a detailed view of a Business Detail.
 */
@Composable
fun BusinessDetailDialog(
    detail: BusinessDetail,
    onDismiss: () -> Unit,
) {
    AppDialog.showDialog(
        title = "Business Detail Report",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
    ) {
        BusinessDetailContent(detail)
    }
}

@Composable
private fun BusinessDetailContent(detail: BusinessDetail) {
    // fillMaxSize takes the bounds the dialog body offers, and the list scrolls when its sections
    // are taller. spacedBy puts 16 dp between section items, not between the rows inside a
    // section.
    LazyColumn(
        modifier =
        Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // populateItems runs inside the LazyListScope builder, so each item block it adds becomes
        // one lazily composed list entry.
        populateItems(detail)
    }
}

/**
 * Extension function to populate all the list items for the business detail report.
 */
private fun LazyListScope.populateItems(detail: BusinessDetail) {
    // Section 1: Basic Information
    item {
        // The header and its table share one item, so they are composed and scrolled as a single
        // unit.
        SectionHeader("Basic Information")
        // Values are shown as given, so an empty string still produces a row with a blank value
        // cell. reportingType contributes its value property.
        InfoTable(
            listOf(
                "Business ID" to detail.businessId,
                "Type of Business" to detail.typeOfBusiness,
                "Trading Name" to detail.tradingName,
                "Trading Type" to detail.tradingType,
                "Year of Migration" to detail.yearOfMigration,
                "Quarterly Reporting Type" to detail.reportingType.value,
            ),
        )
    }

    // Section 2: Business Address
    val postcode = detail.postcode
    val country = detail.country
    val addressLines = detail.addressLines
    // The section is added when any one of the three parts is non-empty. For example, empty
    // address lines, an empty postcode and a non-empty country give a section holding only the
    // Country row.
    if (postcode.isNotEmpty() || country.isNotEmpty() || addressLines.isNotEmpty()) {
        item {
            SectionHeader("Business Address")
            Column(modifier = Modifier.padding(start = 8.dp)) {
                // Each address line becomes its own unlabelled Text, in list order.
                addressLines.forEach { line ->
                    Text(line)
                }
                // The postcode and country rows are each skipped on their own when empty.
                if (postcode.isNotEmpty()) {
                    Row {
                        Text("Postcode: ", fontWeight = FontWeight.Bold)
                        Text(postcode)
                    }
                }
                if (country.isNotEmpty()) {
                    Row {
                        Text("Country: ", fontWeight = FontWeight.Bold)
                        Text(country)
                    }
                }
            }
        }
    }

    // Section 3: Important Dates
    item {
        SectionHeader("Important Dates")
        // These rows are always present, so a missing cessation date shows as a blank value rather
        // than being omitted.
        InfoTable(
            listOf(
                "Commencement Date" to detail.commencementDate,
                "Cessation Date" to detail.cessationDate,
            ),
        )
    }

    // Section 4: Quarterly Reporting
    val quarterlyPeriodType = detail.quarterlyTypeChoice?.quarterlyPeriodType ?: ""
    // A null quarterlyTypeChoice turns both values into "", which fails the check below and omits
    // the section. If only one value is set, the other still shows as a blank row.
    val taxYearOfChoice = detail.quarterlyTypeChoice?.taxYearOfChoice ?: ""
    if (quarterlyPeriodType.isNotEmpty() || taxYearOfChoice.isNotEmpty()) {
        item {
            SectionHeader("Quarterly Reporting")
            InfoTable(
                listOf(
                    "Quarterly Period Type" to quarterlyPeriodType,
                    "Tax Year of Choice" to taxYearOfChoice,
                ),
            )
        }
    }

    // Section 5: Latency Details
    detail.latencyDetails?.details?.let { details ->
        item {
            // This section appears only when latencyDetails and its details are both non-null. An
            // empty list still draws the header and a table holding only its Field/Value row.
            SectionHeader("Latency Details")
            InfoTable(details)
        }
    }
}

@Composable
fun SectionHeader(title: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            text = title,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // The divider sits 4 dp below the title and spans the full width set on the Column.
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
fun InfoTable(rows: List<Pair<String, String>>) {
    // The border is drawn around the whole Column, so the header and every row share one rounded
    // outline.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(4.dp),
            ),
    ) {
        // Header
        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // Both header cells use weight 1f, matching the data rows below, so each column takes
            // half the width and the two stay aligned.
            Row(modifier = Modifier.padding(8.dp)) {
                Text(
                    "Field",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Value",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // A divider comes before every data row, including the first, which separates it from the
        // header. An empty rows list draws only the header.
        rows.forEach { (label, value) ->
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            Row(modifier = Modifier.padding(8.dp)) {
                Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
                Text(value, modifier = Modifier.weight(1f))
            }
        }
    }
}
