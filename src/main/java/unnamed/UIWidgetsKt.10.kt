package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lays out the form's action buttons at the end of a full-width row. The submit button and its
 * spacer appear only when onSubmit is non-null.
 */
@Composable
fun generateSubmitButtonRow(
    onSubmit: (() -> Unit)?,
    problemDescription: String,
    isSubmitting: Boolean,
    onResetForm: () -> Unit,
    onClose: () -> Unit,
    submitLabel: String,
    confirmLabel: String
) {
    // Held in remember, so the dialog flag survives recomposition but resets to false when the row
    // leaves composition.
    var showDialog by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onSubmit != null) {
            Button(onClick = {
                // A non-blank text must be confirmed in a dialog before submitting
                if(!problemDescription.isBlank()){
                    showDialog = true
                } else {
                    // Blank text skips the dialog and submits at once.
                    onSubmit()
                }
            },
                enabled = isSubmitting) {
                Text(text = submitLabel)
            }
            Spacer(modifier = Modifier.width(24.dp))
        }
        Button(onClick = onResetForm) {
            Text(text = "Clear All")
        }
        Spacer(modifier = Modifier.width(24.dp))
        Button(onClick = onClose) {
            Text(text = "Close")
        }
    }

    // Also checks onSubmit, because the nullable callback can only be invoked after a null check.
    if (showDialog && onSubmit != null) {
        // Dismissing by back press or an outside tap closes the dialog without submitting.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = {
                    showDialog = false
                    onSubmit()
                }) {
                    Text(text = confirmLabel)
                }
            },
            dismissButton = {
                Button(
                    onClick = { showDialog = false },
                    modifier = Modifier.padding(end = 16.dp)
                ) {
                    Text(text = "Cancel")
                }
            },
            title = {
                Text(text = "Legal Declaration")
            },
            text = {
                Text(
                    text = problemDescription,
                )
            }
        )
    }
}
