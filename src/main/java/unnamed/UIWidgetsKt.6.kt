package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Lays out a label, a value and a source in one row, with dotted rules filling the gaps.
@Composable
fun SourceValueRow(label: String, value: String, source: String, displayControl: DisplayControl) {
    // A dimmed row is left out entirely unless the control says it is still to be shown
    if (displayControl.isDimmed && !displayControl.isVisible) return

    // Dimmed rows that are still shown draw their text at 55% opacity.
    val contentAlpha = if (displayControl.isDimmed) 0.55f else 1.0f
    val baseStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha)
    )
    // Dots always stay at 25% opacity and are not faded further on dimmed rows.
    val dotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label - dotted rule - value
        Row(
            modifier = Modifier.width(540.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, style = baseStyle)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .drawBehind { drawDotRowAltThree(dotColor, this) }
            ) {
                // An empty weighted box has no height, so drawBehind would get no area to draw on.
                // This spacer gives the box one line's height for the dots.
                Spacer(modifier = Modifier.height(baseStyle.lineHeight.value.dp))
            }
            // The 540dp row keeps 250dp for the value, which leaves 290dp for the label and dots.
            // requiredWidth holds that width even if a long value overflows.
            Text(
                text = value,
                modifier = Modifier.requiredWidth(250.dp),
                style = baseStyle,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End
            )
        }
        // Dotted rule up to the source
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.Bottom)
                .drawBehind { drawDotRowAltFour(dotColor, this) }
        ) {
            Spacer(modifier = Modifier.height(baseStyle.lineHeight.value.dp))
        }
        // Source
        Text(text = source, style = baseStyle, fontWeight = FontWeight.Medium)
    }
}
