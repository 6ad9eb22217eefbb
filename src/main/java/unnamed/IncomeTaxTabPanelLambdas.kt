/*
 * Supplies composable lambdas with fixed text for an income tax panel, plus one lazy-list item
 * lambda that renders finalObligationHeader. Each public val wraps a private composable and is
 * created once with the object, so callers get the same lambda instance on every recomposition.
 * The labels are literal English strings, not resources.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object IncomeTaxTabPanelLambdas {
    /**
     * This lambda has no receiver, so it fits any plain composable slot, unlike the RowScope
     * lambdas below.
     */
    val calculationTypeLambda: @Composable () -> Unit = { calculationTypeContent() }

    @Composable
    private fun calculationTypeContent() {
        Text(
            text = "Calculation Type"
        )
    }

    val triggerTaxLambda: @Composable RowScope.() -> Unit = { triggerTaxContent() }

    @Composable
    private fun RowScope.triggerTaxContent() {
        Text(
            text = "Trigger Tax Calculation"
        )
    }

    val viewLambda: @Composable RowScope.() -> Unit = { viewContent() }

    @Composable
    private fun RowScope.viewContent() {
        Text(
            text = "View"
        )
    }

    val assistLambda: @Composable RowScope.() -> Unit = { assistContent() }

    @Composable
    private fun RowScope.assistContent() {
        Text(
            text = "Assist"
        )
    }

    val lazyItemLambda: @Composable LazyItemScope.() -> Unit = { lazyItemContent() }

    @Composable
    private fun LazyItemScope.lazyItemContent() {
        finalObligationHeader()
    }
}
