/*
 * Exposes one composable lambda for a row slot that shows a label looked up through stringResource
 * with StringKeys.ieObligationsLabel(Res.StringRefs).
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

object IeObligationsPanelLambdas {
    val textLambda: @Composable RowScope.() -> Unit = { textContent() }

    @Composable
    private fun RowScope.textContent() {
        Text(stringResource(StringKeys.ieObligationsLabel(Res.StringRefs)))
    }
}
