/*
 * Supplies fixed English labels and headings for a dialog as stateless Compose lambdas. Button
 * values take a RowScope receiver so they fit a Material3 button's content slot, while text values
 * are plain composables for title or body slots.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 *   This class is built to manage the Composables for the ProcessSEBSASDialog.
 */
object ProcessSEBSASDialogComposables {

    // Default buttons for the dialog
    val discardButton: @Composable RowScope.() -> Unit = {
        Text("Discard")
    }

    val backButton: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    val declareZeroButton: @Composable RowScope.() -> Unit = {
        Text(text = "Declare Zero Adjustments")
    }

    val loadAdjustmentsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Load Adjustments")
    }

    // Default text for the dialog
    val titleText: @Composable () -> Unit = {
        Text(
            text = "Adjustments",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Plain Text with the inherited style, unlike titleText, which sets titleLarge and SemiBold
     * itself.
     */
    val confirmDiscardText: @Composable () -> Unit = {
        Text("Confirm Discard")
    }

    /**
     * The text only asserts that no submission was made; nothing here checks that.
     */
    val discardWarningText: @Composable () -> Unit = {
        Text("No BSAS submission has been made. Are you sure you want to discard the message?")
    }
}
