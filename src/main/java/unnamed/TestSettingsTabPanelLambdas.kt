/*
 * Keeps ten composable lambdas as stored values in a singleton, each delegating to a private
 * composable that emits a single Text. Lambdas typed with RowScope forward the scope, but none of
 * the private functions reads it. Every label is a fixed literal except the one from
 * resourceLabelRow, which is looked up as a string resource during composition.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the test settings tab panel.
object TestSettingsTabPanelLambdas {
    /**
     * The scope reaches resourceLabelRow unused; the shown text depends only on the resource id
     * chosen by AlertTitles.labelResource.
     */
    val resourceLabelRowLambda: @Composable (RowScope) -> Unit = { scope ->
        resourceLabelRow(scope)
    }

    val statusLabelLambda: @Composable () -> Unit = {
        statusLabel()
    }

    val statusReasonLabelLambda: @Composable () -> Unit = {
        statusReasonLabel()
    }

    val income2YrsPriorLabelLambda: @Composable () -> Unit = {
        income2YrsPriorLabel()
    }

    /**
     * Renders the literal 0.00, so no number is formatted or localised here.
     */
    val zeroAmountLambda: @Composable () -> Unit = {
        zeroAmountLabel()
    }

    val updateTestUserLabelLambda: @Composable (RowScope) -> Unit = { scope ->
        updateTestUserLabel(scope)
    }

    val okButtonLambda: @Composable (RowScope) -> Unit = { scope ->
        okButton(scope)
    }

    val cancelButtonLambda: @Composable (RowScope) -> Unit = { scope ->
        cancelButton(scope)
    }

    /**
     * Renders the same Cancel text as cancelButtonLambda, and secondOkButtonLambda mirrors
     * okButtonLambda; the pairs are distinct lambda objects with identical output.
     */
    val secondCancelButtonLambda: @Composable (RowScope) -> Unit = { scope ->
        secondCancelButton(scope)
    }

    val secondOkButtonLambda: @Composable (RowScope) -> Unit = { scope ->
        secondOkButton(scope)
    }

    // Label text comes from the generated string resources.
    @Composable
    private fun resourceLabelRow(scope: RowScope) {
        // stringResource resolves the id returned by AlertTitles.labelResource for
        // ResourceIds.StringIds.instance.
        Text(text = stringResource(AlertTitles.labelResource(ResourceIds.StringIds.instance)))
    }

    @Composable
    private fun statusLabel() {
        Text(text = "Status")
    }

    @Composable
    private fun statusReasonLabel() {
        Text(text = "Status Reason")
    }

    @Composable
    private fun income2YrsPriorLabel() {
        Text(text = "Income 2 Yrs Prior")
    }

    @Composable
    private fun zeroAmountLabel() {
        Text(text = "0.00")
    }

    @Composable
    private fun updateTestUserLabel(scope: RowScope) {
        Text(text = "Update Test User ITSA Status")
    }

    @Composable
    private fun okButton(scope: RowScope) {
        Text(text = "OK")
    }

    @Composable
    private fun cancelButton(scope: RowScope) {
        Text(text = "Cancel")
    }

    @Composable
    private fun secondCancelButton(scope: RowScope) {
        Text(text = "Cancel")
    }

    @Composable
    private fun secondOkButton(scope: RowScope) {
        Text(text = "OK")
    }
}
