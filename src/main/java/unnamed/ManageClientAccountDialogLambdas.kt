/*
 * Gathers composable lambdas with fixed text for the RowScope slots of a client account dialog.
 * Each public val wraps a private RowScope extension that draws one literal English label in a
 * single Text. Because the lambdas are held in an object, each one is built once and reused across
 * recompositions.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ManageClientAccountDialogLambdas {
    val agentCancelsInviteLambda: @Composable RowScope.() -> Unit = { agentCancelsInviteContent() }

    @Composable
    private fun RowScope.agentCancelsInviteContent() {
        Text(
            text = "Agent Cancels Invite"
        )
    }

    /**
     * The receiver is only used to call the extension, but it still limits these lambdas to slots
     * typed RowScope.() -> Unit, such as Material3 Button content.
     */
    val testAcceptLambda: @Composable RowScope.() -> Unit = { testAcceptContent() }

    @Composable
    private fun RowScope.testAcceptContent() {
        Text(
            text = "Test Mode Client Accepts Invite"
        )
    }

    val testRejectLambda: @Composable RowScope.() -> Unit = { testRejectContent() }

    @Composable
    private fun RowScope.testRejectContent() {
        Text(
            text = "Test Mode Client Rejects Invite"
        )
    }

    val agentDeauthorisesLambda: @Composable RowScope.() -> Unit = { agentDeauthorisesContent() }

    @Composable
    private fun RowScope.agentDeauthorisesContent() {
        Text(
            text = "Agent Deauthorises Client"
        )
    }

    val agentInvitesLambda: @Composable RowScope.() -> Unit = { agentInvitesContent() }

    @Composable
    private fun RowScope.agentInvitesContent() {
        Text(
            text = "Agent Invites Client"
        )
    }
}
