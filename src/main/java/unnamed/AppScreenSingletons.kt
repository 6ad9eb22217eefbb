package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the app screen.
object AppScreenSingletons {
    // Row content showing the "OK" label.
    val okButtonLambda: @Composable (RowScope) -> Unit = { scope: RowScope ->
            Text("OK")
        }
}
