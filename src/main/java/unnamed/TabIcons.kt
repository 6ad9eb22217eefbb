/*
 * Supplies tab icons as composable lambdas, so each tab can draw its icon where it likes.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The tabs' icons: Home for the first tab, a folder for the others. */
object TabIcons {
    fun selectedIcon(): @Composable () -> Unit = { Icon(Icons.Default.Home, "Home") }

    /**
     * The null content description marks the folder icon as decorative for accessibility services.
     */
    fun unselectedIcon(): @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }
}
