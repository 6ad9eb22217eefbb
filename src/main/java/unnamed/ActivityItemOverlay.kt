/*
 * Shows the latest activity message in a bar at the foot of the window, and lets screens reach it
 * through a composition local. AlertMessageState pairs the message with a clear callback. The
 * overlay draws nothing when there is no message and calls onClear when Dismiss is pressed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The session's latest activity message and the way to clear it, as the screens below the app screen find it. */
class AlertMessageState(val message: ActivityItem?, val clear: () -> Unit)

/**
 * The default for screens outside a provider: no message and a clear callback that does nothing.
 */
val LocalAlertMessage = compositionLocalOf { AlertMessageState(null) {} }

/** The session's latest activity message along the bottom of the window, until dismissed. */
@Composable
fun ActivityItemOverlay(item: ActivityItem?, onClear: () -> Unit) {
    // Nothing is drawn without a message.
    if (item == null) return
    // Fills the window so the bar can sit at the bottom centre, 24 dp in from the edges.
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        val error = item.severity == ActivityItem.Severity.ERROR
        // Capped at 900 dp wide, so in a wide window a long message wraps instead of stretching
        // across it.
        Surface(
            modifier = Modifier.widthIn(max = 900.dp),
            color = if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
            shape = MaterialTheme.shapes.medium,
            shadowElevation = 6.dp,
        ) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The text and the button share one content colour, chosen to read against the
                // bar's background.
                val color = if (error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface
                // A weight without fill lets the message take the room left beside the button
                // without widening the row, so Dismiss stays visible.
                Text(item.message, color = color, modifier = Modifier.weight(1f, fill = false))
                TextButton(onClick = onClear) { Text("Dismiss", color = color) }
            }
        }
    }
}
