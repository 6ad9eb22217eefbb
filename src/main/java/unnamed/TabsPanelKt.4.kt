package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Passes the entered password on to the dialog's confirm callback.
private fun invokeWithText(function: (String) -> Unit, state: MutableState<String>) {
    function(readText(state))
}

private fun updateText(state: MutableState<String>, s: String) {
    writeText(state, s)
}

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, s: String) {
    state.value = s
}

@Composable
private fun PasswordConfirmButton(function: (String) -> Unit, state: MutableState<String>) {
    // OK stays disabled while the field is empty or whitespace only, so the callback never gets a
    // blank password. Reading the state here recomposes the button as each character is typed.
    Button(
        onClick = { invokeWithText(function, state) },
        enabled = !readText(state).isBlank(),
    ) { Text("OK") }
}

@Composable
private fun CancelButton(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
    ) { Text("Cancel") }
}

@Composable
private fun PasswordFileForm(s: String, state: MutableState<String>) {
    Column {
        Text("The file $s is encrypted. Please enter the password:")
        Spacer(Modifier.height(8.dp))
        // The mask changes only what is drawn; the state keeps the plain text handed to the
        // callback. Single-line input keeps newlines out.
        OutlinedTextField(
            value = readText(state),
            onValueChange = { updateText(state, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
    }
}
