package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Draws one row: label, dotted leader, current value, optional new value, then a second leader and
 * the source. A null value shows "absent"; a null newVal draws no arrow.
 */
@Composable
fun SourceComparisonRow(
    label: String,
    value: String?,
    newVal: String? = null,
    source: String,
    displayControl: DisplayControl,
) {
    // Hidden rows are drawn only when forced, and then at 0.55 alpha.
    if (displayControl.isHidden() && !displayControl.isForced()) return

    // A newVal equal to value is not a change: it shows "unchanged" when isChanged() is set,
    // otherwise the whole row is skipped.
    val adjustedNewVal =
        if (newVal != null && newVal == value) {
            if (displayControl.isChanged()) {
                "unchanged"
            } else {
                return
            }
        } else {
            newVal
        }
    val alpha = if (displayControl.isHidden()) 0.55f else 1f
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
    val dotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Fixed widths here and on the value texts keep the columns aligned from row to row.
        Row(modifier = Modifier.width(540.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = textStyle)

            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .align(Alignment.Bottom)
                        .drawBehind {
                            // Dotted leader line along the bottom edge
                            drawLine(
                                color = dotColor,
                                start = Offset(0f, size.height),
                                end = Offset(size.width, size.height),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 4.dp.toPx())),
                            )
                        },
                contentAlignment = Alignment.TopStart,
            ) {
                // Gives the box one text line of height; with no content it would have zero
                // height, and the leader line drawn at its bottom edge would not line up with the
                // text.
                Spacer(Modifier.height(textStyle.lineHeight.value.dp))
            }
            Text(
                value ?: "absent",
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                style = textStyle,
                modifier = Modifier.requiredWidth(120.dp),
            )

            if (adjustedNewVal != null) {
                Text(
                    " -> $adjustedNewVal",
                    fontWeight = if (adjustedNewVal == "unchanged") FontWeight.Normal else FontWeight.Medium,
                    textAlign = TextAlign.End,
                    style = textStyle,
                    modifier = Modifier.requiredWidth(140.dp).padding(end = 8.dp),
                )
            }
        }

        // Takes the remaining row width, so the source text sits at the far end.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .drawBehind {
                        // Dotted leader line along the bottom edge
                        drawLine(
                            color = dotColor,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 4.dp.toPx())),
                        )
                    },
            contentAlignment = Alignment.TopStart,
        ) {
            Spacer(Modifier.height(textStyle.lineHeight.value.dp))
        }

        Text(source, fontWeight = FontWeight.Medium, style = textStyle)
    }
}
