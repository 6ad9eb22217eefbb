/*
 * Holds one sign-in. The status enum tells whether it was validated, and tokenResponse stays null
 * unless tokens are supplied.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens

/**
 * A user signed in to the program's own backend: the email, the key shown beside it, and the
 * backend's tokens. UserSession.login takes only a validated sign-in.
 */
data class UserLogin(
    val email: String,
    val authKey: String,
    val tokenStatus: TokenStatus,
    val tokenResponse: BearerTokens? = null,
) {
    enum class TokenStatus {
        UNVALIDATED, VALIDATED;

        val isValidated: Boolean get() = this == VALIDATED
    }
}
