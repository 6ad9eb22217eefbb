package unnamed

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ProgramWindowTest {
    @Test
    fun `the program starts to its window, signs in and shows the tabs with Home`() = ProgramFixture().use { p ->
        runComposeUiTest {
            setContent { ProgramContent(p.program) {} }
            onNodeWithText("Email address").performTextInput("jane@example.com")
            onNodeWithText("Sign In").performClick()
            waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Home", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Waiting for account selection").assertExists()
        }
    }
}
