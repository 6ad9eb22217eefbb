package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached lambdas and Composables used in the Losses and Claims dialogs.
 */
internal object LossClaimDialogSingletons
{
    // Held in an object, each lambda is created once, so every recomposition passes the same
    // instance. The RowScope receiver matches the content slot of Material3 buttons.
    val loadAmendmentsLabel: @Composable RowScope.() -> Unit = {
        loadAmendmentsContent()
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        deleteContent()
    }

    // Renders the same text as deleteLabel but is a separate instance, so either can change
    // without affecting the other.
    val deleteDialogLabel: @Composable RowScope.() -> Unit = {
        deleteDialogContent()
    }

    val cancelLabel: @Composable RowScope.() -> Unit = { cancelContent() }

    val confirmDeleteLabel: @Composable () -> Unit = {
        confirmDeleteContent()
    }

    val deleteConfirmationText: @Composable () -> Unit = {
        deleteConfirmationContent()
    }

    @Composable
    private fun RowScope.loadAmendmentsContent()
    {
        Text("Load Amendments")
    }

    @Composable
    private fun RowScope.deleteContent()
    {
        Text("Delete")
    }

    @Composable
    private fun RowScope.deleteDialogContent()
    {
        Text("Delete")
    }

    @Composable
    private fun RowScope.cancelContent()
    {
        Text("Cancel")
    }

    /**
     * Heading text for the delete confirmation dialog of a Losses and Claims submission.
     */
    @Composable
    private fun confirmDeleteContent()
    {
        Text("Confirm Delete")
    }

    /**
     * Display a message in the Delete Losses and Claims confirmation dialog.
     */
    @Composable
    private fun deleteConfirmationContent()
    {
        Text("Are you sure you want to delete this Losses and Claims submission?")
    }
}
