/*
 * Drives the program's whole window through a Compose UI test, rendering ProgramContent from a
 * ProgramFixture. It signs in by email, waits for Home, and then goes through the accounts dialog
 * that opens by itself. There it adds a tax agent account, selects it and switches accounts from
 * Home's card. Each step waits on visible text, because sign-in and account loading finish
 * asynchronously.
 */
package unnamed

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ProgramWindowTest {
    @Test
    fun `the program starts to its window, signs in, asks for an account, and an agent without a client switches accounts`() = ProgramFixture().use { p ->
        runComposeUiTest {
            // Polls the unmerged semantics tree for up to a minute, so text inside merged nodes
            // such as button labels also counts, and returns as soon as any node with the text
            // exists.
            fun waitFor(text: String) = waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            setContent { ProgramContent(p.program) {} }
            onNodeWithText("Email address").performTextInput("jane@example.com")
            onNodeWithText("Sign In").performClick()
            waitFor("Home")
            onNodeWithText("Waiting for account selection").assertExists()
            // With no account selected the accounts dialog opens by itself.
            waitFor("No accounts yet: add one to start.")
            onNodeWithText("Add Account").performClick()
            onNodeWithText("Tax Agent").performClick()
            onNodeWithText("Account Name").performTextInput("Agency")
            onNodeWithText("Agent Reference Number").performTextInput("XARN1234567")
            // More than one node can read OK at this point, so the last one in the semantics tree
            // is clicked.
            onAllNodesWithText("OK").onLast().performClick()
            waitFor("Select")
            onNodeWithText("Select").performClick()
            // The agent has no client to log out of: Home's card switches accounts.
            waitFor("Switch Accounts")
            onNodeWithText("Switch Accounts").performClick()
            waitFor("Selected")
        }
    }
}
