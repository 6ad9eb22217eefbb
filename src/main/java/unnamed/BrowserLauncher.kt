/*
 * Opens the stored URL in the system's default browser through AWT's Desktop.
 */
package unnamed

import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope

class BrowserLauncher(private val url: String) {
    suspend fun launchBrowser(scope: CoroutineScope) {
        Desktop.getDesktop().browse(URI(url))
    }
}
