package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/**
 * Shared composable lambda instances for the about dialog's button contents.
 */
object AboutDialogLambdas {
    /** Content of the first button: a text label. */
    val primaryButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(StringKeys.resolve(AppResources.Strings))) }
    /** Content of the second button: a text label. */
    val secondaryButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(StringKeys.resolveAlt(AppResources.Strings))) }
}
