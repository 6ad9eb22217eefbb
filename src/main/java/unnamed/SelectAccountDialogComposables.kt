/*
 * Supplies the fixed icons and labels of an account-selection dialog as composable lambdas held in
 * one object. Each val is set once, so every caller gets the same lambda instance to pass into a
 * dialog or button slot. Lambdas with a RowScope receiver fit row-content slots, the rest fit
 * plain composable slots, and each one only calls one private composable below.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SelectAccountDialogComposables {

    val infoIconLambda: @Composable () -> Unit = { InfoIconContent() }

    val deleteIconLambda: @Composable () -> Unit = { DeleteIconContent() }

    /**
     * The RowScope receiver only makes the type match a row-content slot; the called text never
     * uses the scope.
     */
    val deleteTextLambda: @Composable RowScope.() -> Unit = { DeleteTextContent() }

    val cancelTextLambda: @Composable RowScope.() -> Unit = { CancelTextContent() }

    val confirmDeleteTextLambda: @Composable () -> Unit = { ConfirmDeleteTextContent() }

    val okTextLambda: @Composable RowScope.() -> Unit = { OkTextContent() }

    val sandboxTitleLambda: @Composable () -> Unit = { SandboxTitleContent() }

    val sandboxDescriptionLambda: @Composable () -> Unit = { SandboxDescriptionContent() }

    @Composable
    private fun InfoIconContent() {
        // The second argument to Icon is its content description, read by accessibility services
        // rather than drawn on screen.
        Icon(Icons.Default.Info, "Test Mode Info")
    }

    @Composable
    private fun DeleteIconContent() {
        Icon(Icons.Default.Delete, "Delete Account")
    }

    @Composable
    private fun DeleteTextContent() {
        Text("Delete")
    }

    @Composable
    private fun CancelTextContent() {
        Text("Cancel")
    }

    @Composable
    private fun ConfirmDeleteTextContent() {
        Text("Confirm Delete")
    }

    @Composable
    private fun OkTextContent() {
        Text("OK")
    }

    @Composable
    private fun SandboxTitleContent() {
        Text("HMRC Sandbox Test Mode")
    }

    @Composable
    private fun SandboxDescriptionContent() {
        // Line breaks are written into the string, so lines end where it says as well as where
        // width forces; the line of spaces leaves a near-empty line between the two paragraphs.
        Text(
            "HMRC Sandbox Test Mode is a feature that allows you to test your\n" +
                    "data integration without fear of messing up your HMRC tax records.\n" +
                    "When enabled you create fake Test Individuals and associate \n" +
                    "self-employment or property businesses against their NI numbers.\n" +
                    "You can then test how the App loads and presents your data to HMRC. \n" +
                    "All test data is ignored by HMRC and deleted after 7 days of \n" +
                    "inactivity. This is useful for testing your data integration \n" +
                    "before you submit for real.\n" +
                    "                    \n" +
                    "The App is now recognised by HMRC and has been granted production\n" +
                    "access to HMRC's services. "
        )
    }
}
