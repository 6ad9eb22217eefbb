/*
 * Keeps a fixed set of Compose content lambdas (button labels, dialog title and message text, and
 * copy icons) and hands them out through instance getters. Each lambda is created once, inside the
 * companion object, so every getter returns the same object on every call and from any instance.
 * Label lambdas take a RowScope receiver, which fits row-based button content slots. The
 * receiverless ones fit plain composable slots such as dialog text or icon content. Three labels
 * resolve localized strings through stringResource during composition; the others use fixed
 * English text.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas for the startup screen's buttons, dialogs and copy icons.
class StartupScreenLambdas {
    companion object {
        /**
         * Shared instance for callers. Building another instance adds nothing, because every
         * getter reads companion state.
         */
        val instance = StartupScreenLambdas()
        /**
         * Styled like a link, with primary colour, underline and 14sp, the same style as
         * selectDifferentAccountLambda.
         */
        private val browserNotOpeningLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(
                text = "Browser not opening? Manually copy the address...",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline
            )
        }

        private val copyToClipboardLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text("Copy to Clipboard")
        }

        /**
         * onPrimary is the Material colour for content drawn on a primary-filled surface, so this
         * label stays readable on a filled button. skipUpdateLambda uses the identical style.
         */
        private val downloadAndInstallLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(
                text = "Download and Install",
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }

        private val skipUpdateLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(
                text = "Skip Update",
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }

        /**
         * stringResource can only be called inside composition, so the label is looked up whenever
         * the lambda composes rather than stored as a string. The id comes from AlertTitles given
         * AppRes.StringIds.
         */
        private val firstStringResourceLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(stringResource(AlertTitles.firstButtonLabel(AppRes.StringIds)))
        }

        private val secondStringResourceLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(stringResource(AlertTitles.secondButtonLabel(AppRes.StringIds)))
        }

        /**
         * Has no RowScope receiver, unlike the two labels above, so it can fill a non-row slot
         * such as a dialog's text area.
         */
        private val stringResourceLambda: @Composable () -> Unit = {
            Text(
                stringResource(AlertTitles.messageText(AppRes.StringIds))
            )
        }

        private val installMandatoryUpdateLambda: @Composable () -> Unit = {
            Text(
                text = "Install mandatory update or close?",
                fontSize = 18.sp
            )
        }

        /**
         * All four copy icons draw the same ContentCopy vector. Only contentDescription differs,
         * and that text is what accessibility services announce to tell the icons apart.
         */
        private val copyUserIdIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy User ID"
            )
        }

        private val copyPasswordIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy Password"
            )
        }

        private val copyNinoIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy NINO"
            )
        }

        private val copyKnownFactIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy known fact"
            )
        }

        /**
         * Renders exactly like browserNotOpeningLambda but is a separate object, so comparing the
         * two by reference gives false. The same holds for copyToClipboardAltLambda.
         */
        private val browserNotOpeningAltLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(
                text = "Browser not opening? Manually copy the address...",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline
            )
        }

        private val copyToClipboardAltLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text("Copy to Clipboard")
        }

        private val selectDifferentAccountLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
            Text(
                text = "Select a different account",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline
            )
        }

    }

    /**
     * Each getter returns the companion's stored lambda, so repeated calls yield the identical
     * object.
     */
    fun getBrowserNotOpeningLambda() = browserNotOpeningLambda
    fun getCopyToClipboardLambda() = copyToClipboardLambda
    fun getDownloadAndInstallLambda() = downloadAndInstallLambda
    fun getSkipUpdateLambda() = skipUpdateLambda
    fun getFirstStringResourceLambda() = firstStringResourceLambda
    fun getSecondStringResourceLambda() = secondStringResourceLambda
    fun getStringResourceLambda() = stringResourceLambda
    fun getInstallMandatoryUpdateLambda() = installMandatoryUpdateLambda
    fun getCopyUserIdIconLambda() = copyUserIdIconLambda
    fun getCopyPasswordIconLambda() = copyPasswordIconLambda
    fun getCopyNinoIconLambda() = copyNinoIconLambda
    fun getCopyKnownFactIconLambda() = copyKnownFactIconLambda
    fun getBrowserNotOpeningAltLambda() = browserNotOpeningAltLambda
    fun getCopyToClipboardAltLambda() = copyToClipboardAltLambda
    fun getSelectDifferentAccountLambda() = selectDifferentAccountLambda
}
