/*
 * Supplies fixed Compose text lambdas for a delete-confirmation dialog's buttons, title and
 * message; each property is built once with the object, so every read returns the same lambda.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TaxLiabilityDialogComposables {

    /**
     * The RowScope receiver fits button content slots, which run their content inside a Row.
     */
    val loadAmendmentsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Load Amendments")
    }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val deleteActionButtonContent: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * No RowScope receiver, so these fit plain title or text slots.
     */
    val confirmDeleteTextContent: @Composable () -> Unit = {
        Text("Confirm Delete")
    }

    val deleteConfirmationTextContent: @Composable () -> Unit = {
        Text("Are you sure you want to delete this Tax Liability Adjustments declaration?")
    }
}
