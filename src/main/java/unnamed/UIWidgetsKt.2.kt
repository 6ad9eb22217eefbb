package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.DataType

/**
 * Composable text with value column to the right
 * The gap between the label and the value is drawn in a faded colour
 */
@Composable
fun LabelledValue(label: String, value: String) {
    val style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Text(text = label, style = style)

        // Weight 1 takes all width left between label and value, pushing the value to the right
        // edge.
        Box(modifier = Modifier
            .weight(1f)
            .align(Alignment.Bottom)
            .drawBehind { drawDotRow(color) }) {
            // Gives the filler box one text line of height so drawBehind has an area to draw the
            // dots in.
            Spacer(modifier = Modifier.height(style.lineHeight.value.dp))
        }

        Text(text = value, style = style, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun SourceComparisonRows(scrData: List<ComparisonRow>, displayControl: DisplayControl) {
    val drows = scrData.filter { it.isIncluded }
    for (drow in drows) {
        // source indentation is a string of spaces
        val indent = " ".repeat(drow.depth * 2)

        when (drow.dataType) {
            DataType.LIST -> {
                // The list position is shown 1-based and only when the list holds more than one
                // entry, so index 0 of 3 shows " [1]".
                val listIndexSpec = if (drow.count > 1) " [${drow.index + 1}]" else ""
                sourceRow(indent, drow.entry, listIndexSpec, displayControl)
            }

            DataType.STRUCT -> sourceRow(indent, drow.entry, "", displayControl)
            else -> sourceRow(indent, drow.label, drow.value, displayControl)
        }
    }
}
