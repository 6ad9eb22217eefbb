/*
 * Logs in through UserSession against a local backend whose port is handed to UserSession through
 * a system property. The finally block stops the backend and clears the property even when an
 * assertion fails, so later tests do not reach a stopped server.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import standin.UserBackendStandIn

/** A login to the program's own user backend, against its stand-in. */
class UserSessionTest {
    @Test
    fun `a login succeeds and, with no licence from the backend, the subscription reads Expired`() = runBlocking {
        val backend = UserBackendStandIn()
        System.setProperty(UserSession.LOCAL_BASE_URL_PROPERTY, "http://127.0.0.1:${backend.start()}/")
        try {
            val login = UserLogin("jane@example.com", "key-1", UserLogin.TokenStatus.VALIDATED, BearerTokens("access-1", "refresh-1"))
            val (session, loginData) = UserSession.login(login).getOrThrow()
            // The backend grants no licence here, so the subscription reads Expired and
            // hasValidPlan is false.
            assertEquals(listOf("jane@example.com", "Expired", "OK"), listOf(session.email, session.subscriptionStatus, loginData.status))
            assertFalse(session.hasValidPlan)
            session.close()
        } finally {
            backend.stop()
            System.clearProperty(UserSession.LOCAL_BASE_URL_PROPERTY)
        }
    }
}
