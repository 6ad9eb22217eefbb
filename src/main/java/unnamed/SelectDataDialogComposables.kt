/*
 * Supplies the fixed icons and browse label of a data-selection dialog as composable lambdas set
 * once in an object, so callers reuse the same instances.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SelectDataDialogComposables {

    val moveUpIconLambda: @Composable () -> Unit = { MoveUpIconContent() }

    val moveDownIconLambda: @Composable () -> Unit = { MoveDownIconContent() }

    val removeIconLambda: @Composable () -> Unit = { RemoveIconContent() }

    val browseTextLambda: @Composable RowScope.() -> Unit = { BrowseTextContent() }

    @Composable
    private fun MoveUpIconContent() {
        Icon(Icons.Default.ArrowUpward, "Move Up")
    }

    @Composable
    private fun MoveDownIconContent() {
        Icon(Icons.Default.ArrowDownward, "Move Down")
    }

    @Composable
    private fun RemoveIconContent() {
        // The theme's error colour sets removal apart from the move icons, which keep the default
        // tint.
        Icon(
            Icons.Default.Close,
            "Remove File",
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * As a RowScope extension it can only run inside row content such as browseTextLambda, which
     * places the icon, spacer and text side by side.
     */
    @Composable
    private fun RowScope.BrowseTextContent() {
        // A null content description keeps accessibility services from announcing the icon; the
        // text after it gives the label.
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(8.dp))
        Text("Browse...")
    }
}
