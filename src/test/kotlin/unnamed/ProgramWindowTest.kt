package unnamed

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ProgramWindowTest {
    @Test
    fun `the program starts to its window: sign-in, then the tabs with Home`() = ProgramFixture().use { p ->
        runComposeUiTest {
            setContent { ProgramContent(p.program) {} }
            onNodeWithText("Email address").performTextInput("jane@example.com")
            onNodeWithText("Sign In").performClick()
            waitUntil(timeoutMillis = 5000) { p.model.uiState.value != null }
            onNodeWithText("Home").assertExists()
            onNodeWithText("Waiting for account selection").assertExists()
        }
    }
}
