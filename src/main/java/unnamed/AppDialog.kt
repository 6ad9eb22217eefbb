package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** The program's dialogs: a title (or header), the content, and a row of buttons at the bottom. */
object AppDialog {
    @Composable
    fun showDialog(
        title: String,
        headerContent: (@Composable () -> Unit)? = null,
        width: Dp = 800.dp,
        height: Dp = 600.dp,
        dismissOnClickOutside: Boolean = false,
        onDismiss: () -> Unit,
        actions: (@Composable () -> Unit)? = null,
        content: @Composable () -> Unit,
    ) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside, usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.size(width, height), shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 8.dp)) {
                        headerContent?.invoke() ?: Text(title, style = MaterialTheme.typography.titleLarge)
                    }
                    HorizontalDivider()
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) { content() }
                    if (actions != null) {
                        HorizontalDivider()
                        actions()
                    }
                }
            }
        }
    }

    @Composable
    fun dialogButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
        Button(onClick = onClick, enabled = enabled, modifier = Modifier.width(160.dp)) { Text(text) }
    }
}

/** The same dialog, for the callers that name it without the holder. */
@Composable
fun showDialog(
    title: String,
    headerContent: (@Composable () -> Unit)? = null,
    width: Dp = 800.dp,
    height: Dp = 600.dp,
    dismissOnClickOutside: Boolean = false,
    onDismiss: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) = AppDialog.showDialog(title, headerContent, width, height, dismissOnClickOutside, onDismiss, actions, content)

/**
 * The button row of a process dialog: the declaration that sending makes, Print, Send to HMRC
 * (only when enabled) and Close.
 */
fun ActionButton(
    warningText: String,
    enabled: Boolean,
    onPrint: (() -> Unit)?,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(warningText, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error)
        if (onPrint != null) {
            OutlinedButton(onClick = onPrint, modifier = Modifier.width(120.dp)) { Text("Print") }
            Spacer(Modifier.width(16.dp))
        }
        Button(onClick = onSubmit, enabled = enabled, modifier = Modifier.width(160.dp)) { Text("Send to HMRC") }
        Spacer(Modifier.width(16.dp))
        OutlinedButton(onClick = onBack, modifier = Modifier.width(120.dp)) { Text("Close") }
    }
}
