// Stand-in for the sign-in service that vouches for the user's email before the program's own
// backend is asked for the user's record: it accepts any well-formed address and hands back a
// validated sign-in with tokens of its own. Not part of the program; see README, "Stand-ins".
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import java.util.UUID

object UserSignIn {
    /** A validated sign-in for the email; a malformed address is refused. */
    fun signIn(email: String): Result<UserLogin> {
        val address = email.trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(address)) {
            return Result.failure(IllegalArgumentException("Not a valid email address: '$email'"))
        }
        val tokens = BearerTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        return Result.success(UserLogin(address, address.substringBefore('@'), UserLogin.TokenStatus.VALIDATED, tokens))
    }
}
