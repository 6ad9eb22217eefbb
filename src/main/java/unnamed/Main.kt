package unnamed

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/**
 * Starts the program: builds its classes (createProgram) and opens the window, sized from the
 * settings, on the sign-in screen, then the tabs.
 */
fun main() {
    val program = createProgram()
    val size = program.accounts.appSettings.value.windowParams
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Making Tax Digital",
            state = rememberWindowState(width = (size?.width ?: 1280).dp, height = (size?.height ?: 900).dp),
        ) {
            MaterialTheme { ProgramContent(program, ::exitApplication) }
        }
    }
}

/** The sign-in screen until the user has signed in, then the app screen; the authorisation prompt over either. */
@Composable
fun ProgramContent(program: Program, onExit: () -> Unit) {
    val user by program.session.userSession.collectAsState()
    val authorising by program.session.authorisationUrl.collectAsState()
    if (user == null) {
        StartupScreen({ email -> UserSignIn.signIn(email).mapCatching { program.session.login(it).getOrThrow() } }, onExit)
    } else {
        AppScreen(program.model)
    }
    authorising?.let { AuthorisationPrompt(it) { program.session.cancelAuthorisation() } }
}
