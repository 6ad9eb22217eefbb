/*
 * Draws the sign-in card and the browser authorisation prompt. StartupScreen keeps the typed
 * address, a busy flag and the last error as remembered state. The sign-in button sets the busy
 * flag, runs the caller's sign-in in a coroutine tied to the composition, and stores any failure
 * message for display. AuthorisationPrompt is a dialog left only through Cancel, and it shows the
 * authorisation address for copying once asked. Button contents and some texts come from prepared
 * composable lambdas held by StartupScreenLambdas.
 */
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The screen the program starts on: the user signs in with an email address (the sign-in service
 * vouches for it, then the program's own backend is asked for the user's record). A refused sign-in
 * shows why, and a different address can be tried.
 */
@Composable
fun StartupScreen(onSignIn: suspend (String) -> Result<*>, onExit: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var signingIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves the composition, and that cancels any sign-in
    // it is running.
    val scope = rememberCoroutineScope()
    // A shared holder of prepared composable lambdas, used for button contents and fixed texts.
    val lambdas = StartupScreenLambdas.instance
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Card(modifier = Modifier.widthIn(max = 560.dp)) {
            Column(modifier = Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                CardTitle("Making Tax Digital")
                // The getter returns a composable, and the second pair of parentheses draws it at
                // this point in the column.
                lambdas.getStringResourceLambda()()
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email address") },
                    singleLine = true,
                    enabled = !signingIn,
                )
                // Appears only after a failed sign-in. Typing clears it, and so does the button
                // below, which also empties the field so a different address can be typed.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { email = ""; error = null }, content = lambdas.getSelectDifferentAccountLambda())
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner shows only while a sign-in runs. The spacer keeps the buttons
                    // pushed to the right either way.
                    if (signingIn) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.weight(1f))
                    // onExit is called at once, even while a sign-in is still running.
                    OutlinedButton(onClick = onExit, content = lambdas.getSecondStringResourceLambda())
                    Spacer(Modifier.width(16.dp))
                    Button(
                        onClick = {
                            signingIn = true
                            scope.launch {
                                // Shows the failure's message, or the exception's text when it has
                                // none. A successful Result sets error back to null.
                                error = onSignIn(email).exceptionOrNull()?.let { it.message ?: it.toString() }
                                // If the screen leaves the composition before sign-in returns, the
                                // scope is cancelled and this reset never runs.
                                signingIn = false
                            }
                        },
                        enabled = !signingIn && email.isNotBlank(),
                        content = lambdas.getFirstStringResourceLambda(),
                    )
                }
            }
        }
    }
}

/**
 * While HMRC's authority is asked for in the browser: the address, to copy where the browser does
 * not open, and Cancel.
 */
@Composable
fun AuthorisationPrompt(url: String, onCancel: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // The address stays hidden until asked for, which keeps the dialog short when the browser
    // opened normally.
    var showAddress by remember { mutableStateOf(false) }
    val lambdas = StartupScreenLambdas.instance
    // onDismissRequest does nothing, so clicking outside or pressing Escape leaves the dialog
    // open. Only Cancel calls onCancel.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Waiting for HMRC") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sign in to HMRC in your browser and grant the authority asked for.")
                TextButton(onClick = { showAddress = true }, content = lambdas.getBrowserNotOpeningLambda())
                if (showAddress) {
                    Text(url, style = MaterialTheme.typography.bodySmall)
                    // Copies the full address as plain text to the system clipboard.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(url)) }, content = lambdas.getCopyToClipboardLambda())
                }
            }
        },
        confirmButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
