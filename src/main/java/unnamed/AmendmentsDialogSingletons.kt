/*
 * Holds fixed Compose lambdas that draw the labels, title and message for a delete-confirmation
 * flow. Because they are object properties, each lambda is built once and reused.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AmendmentsDialogSingletons {
    val loadAmendmentsButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Load Amendments")
    }
    val deleteButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Delete")
    }
    /**
     * Shows the same label as deleteButtonLambda, but it is a separate instance that can change on
     * its own.
     */
    val deleteDialogButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Delete")
    }
    val cancelButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Cancel")
    }
    val confirmDeleteTitleLambda: @Composable() () -> Unit = {
        Text("Confirm Delete")
    }
    val confirmDeleteMessageLambda: @Composable() () -> Unit = {
        Text("Are you sure you want to delete this Annual Adjustments and Allowances Summary?")
    }
}
