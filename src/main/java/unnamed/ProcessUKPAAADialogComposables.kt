/*
 * Holds stateless Compose lambdas with fixed labels and messages for a dialog's load, delete and
 * cancel actions. RowScope values fill button content slots, and the others fill text slots.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 *  This class is built to manage the Composables for the ProcessUKPAAADialog.
 */
object ProcessUKPAAADialogComposables {

    val loadAmendmentsButton: @Composable RowScope.() -> Unit = {
        Text("Load Amendments")
    }

    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    /**
     * Renders the same "Delete" label as deleteButton, but as a separate value the confirm step's
     * label can change without touching the first button.
     */
    val confirmDeleteButton: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val confirmDeleteText: @Composable () -> Unit = {
        Text("Confirm Delete")
    }

    val deleteWarningText: @Composable () -> Unit = {
        Text("Are you sure you want to delete this Annual Adjustments and Allowances Summary?")
    }
}
