package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SourceLabelRow(
    label: String,
    displayControl: DisplayControl,
) {
    when {
        // A disabled label is hidden unless it is meant to stay visible.
        displayControl.isDisabled() && !displayControl.showWhenDisabled() -> {
            // Returning here emits no layout, so a hidden label takes up no space.
            return
        }

        else -> {
            // A disabled label that is still shown is drawn at 55% opacity of onSurface, so it
            // reads as inactive; enabled labels use full opacity.
            val labelColor =
                MaterialTheme.colorScheme.onSurface.copy(alpha = if (displayControl.isDisabled()) 0.55f else 1f)

            val labelStyle = MaterialTheme.typography.bodyLarge
                .copy(
                    color = labelColor,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic,
                )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label is held to a 540dp span at the row's start, so a long label wraps
                // inside that width instead of using the full row.
                Row(
                    modifier = Modifier.width(540.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = label, style = labelStyle)
                }
            }
        }
    }
}
