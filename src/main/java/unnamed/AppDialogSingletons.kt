package unnamed

import androidx.compose.runtime.Composable

// Shared empty composable lambdas used by the app dialog.
object AppDialogSingletons {
    /**
     * Renders nothing. Being an object property, every caller shares this one lambda instance.
     */
    val placeholderContent: @Composable () -> Unit = {
    }

    val secondaryContent: @Composable () -> Unit = {
    }
}
