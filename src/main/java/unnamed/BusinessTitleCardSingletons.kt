/*
 * Supplies two row-content lambdas for the business title card. Each shows one string looked up
 * from the app's string resources when it is composed.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

// Shared row content lambdas used by the business title card.
object BusinessTitleCardSingletons {
    /**
     * The RowScope argument is not used, and the text comes from stringResource rather than a
     * literal.
     */
    val titleLambda: @Composable (RowScope) -> Unit = { scope: RowScope ->
            Text(stringResource(StringKeys.titleString(Res.StringRefs.INSTANCE)))
        }

    val subtitleLambda: @Composable (RowScope) -> Unit = { scope: RowScope ->
            Text(stringResource(StringKeys.subtitleString(Res.StringRefs.INSTANCE)))
        }
}
