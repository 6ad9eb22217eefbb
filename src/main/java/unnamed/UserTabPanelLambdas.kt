/*
 * Holds four composable lambdas that each fill a RowScope slot with a single Text. Three take
 * their label from stringResource, using the resource returned by the matching AlertTitles lookup
 * for StringIds.INSTANCE, and one shows a fixed literal. Each lambda is a val, so it is created
 * once with the object and reused.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

object UserTabPanelLambdas {
    val titleLambda: (@Composable RowScope.() -> Unit) = {
        renderTitle()
    }

    val logoutAgentLambda: (@Composable RowScope.() -> Unit) = {
        renderLogoutAgentText()
    }

    val secondTitleLambda: (@Composable RowScope.() -> Unit) = {
        renderSecondTitle()
    }

    val thirdTitleLambda: (@Composable RowScope.() -> Unit) = {
        renderThirdTitle()
    }

    @Composable
    private fun RowScope.renderTitle() {
        // stringResource reads the current composition's resources, so this must run inside
        // composition.
        Text(text = stringResource(AlertTitles.titleResource(StringIds.INSTANCE)))
    }

    @Composable
    private fun RowScope.renderLogoutAgentText() {
        // A fixed literal, unlike the other three labels, so it does not go through
        // stringResource.
        Text(text = "Logout Agent")
    }

    @Composable
    private fun RowScope.renderSecondTitle() {
        Text(text = stringResource(AlertTitles.secondTitleResource(StringIds.INSTANCE)))
    }

    @Composable
    private fun RowScope.renderThirdTitle() {
        Text(text = stringResource(AlertTitles.thirdTitleResource(StringIds.INSTANCE)))
    }
}
