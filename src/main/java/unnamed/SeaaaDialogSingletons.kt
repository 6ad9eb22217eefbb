/*
 * Holds six composable content slots for the SEAAA dialogs as properties of a singleton object, so
 * each lambda is created once and the same instance is handed out on every use. Each property
 * calls a private composable that shows one fixed Text.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached lambdas and Composables used in the SEAAA dialogs.
 */
internal object SeaaaDialogSingletons
{
    // The RowScope receiver means this label can only be invoked inside a RowScope, such as a
    // button's content slot.
    val loadAmendmentsLabel: @Composable RowScope.() -> Unit = {
        loadAmendmentsContent()
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        deleteContent()
    }

    // Shows the same "Delete" text as deleteLabel but is a separate lambda instance.
    val deleteDialogLabel: @Composable RowScope.() -> Unit = {
        deleteDialogContent()
    }

    val cancelLabel: @Composable RowScope.() -> Unit = { cancelContent() }

    // Has no receiver, so it fits any plain () -> Unit composable slot.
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
     * Heading text for the delete confirmation dialog of an SEAAA summary.
     */
    @Composable
    private fun confirmDeleteContent()
    {
        Text("Confirm Delete")
    }

    /**
     * Display a message in the Delete SEAAA confirmation dialog.
     */
    @Composable
    private fun deleteConfirmationContent()
    {
        Text("Are you sure you want to delete this Annual Adjustments and Allowances Summary?")
    }

}
