/*
 * Holds composable lambdas that draw bold table header rows, one per set of column titles. Each
 * row fills the available width, pads 8 dp on every side and gives every cell the same weight, so
 * the columns share the width evenly. Because the lambdas live in an object, each is created once
 * and the same instance is reused wherever it is passed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared header rows used by the business detail dialog.
object BusinessDetailDialogSingletons {
    // Bold header row with "Field" and "Value" columns.
    val fieldValueRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both cells have weight 1, so each takes half of the row's inner width. Changing one
            // weight moves the boundary between the Field and Value columns.
            Text(
                modifier = Modifier.weight(1F),
                text = "Field",
                fontWeight = FontWeight.Bold
            )
            Text(
                modifier = Modifier.weight(1F),
                text = "Value",
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Bold header row with "Period", "Start Date" and "End Date" columns.
    private val periodDatesRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // All three cells have weight 1, so each column gets a third of the inner width.
            // Adding another header cell would narrow every column.
            Text(
                modifier = Modifier.weight(1F),
                text = "Period",
                fontWeight = FontWeight.Bold
            )
            Text(
                modifier = Modifier.weight(1F),
                text = "Start Date",
                fontWeight = FontWeight.Bold
            )
            Text(
                modifier = Modifier.weight(1F),
                text = "End Date",
                fontWeight = FontWeight.Bold
            )
        }
    }
}
