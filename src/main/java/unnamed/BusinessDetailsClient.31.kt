package unnamed

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.network.HmrcTokenResponse

@StabilityInferred(parameters = 0)
class BusinessDetailsClient() {
    // Trades an authorisation code for access and refresh tokens and stores them.
    private suspend fun exchangeAuthCode(account: ActiveAccount, code: String): Result<Unit> {
        val client = createClient() ?: return Result.failure(
            Exception("No HTTP client available")
        )

        val timestamp = reserveSlot()
        val response = client.post("${getBaseUrl()}oauth/token") {
            setBody(
                FormDataContent(
                    Parameters.build {
                        append("grant_type", "authorization_code")
                        append("code", code)
                        // OAuth requires this to match the redirect URI the code was issued for.
                        append("redirect_uri", "http://localhost:55101/auth-redirect")
                        append("client_id", getClientId())
                        append("client_secret", getClientSecret())
                    }
                )
            )
        }

        shortenDeadline(timestamp)

        try {
            // The HTTP status is not checked here; an error body fails to decode and lands in the
            // catch, which logs it.
            val tokenResponse = json.decodeFromString<HmrcTokenResponse>(response.bodyAsText())
            // Tokens are assigned only after decoding succeeds, so a failed exchange keeps the
            // previous ones.
            accessToken = tokenResponse.accessToken
            refreshToken = tokenResponse.refreshToken

            logger(account.profile().name, tokenProvider.mask(tokenResponse.refreshToken), tokenProvider.mask(tokenResponse.accessToken))

            // inWholeHours truncates: expiresIn 14400 logs 4, 5399 logs 1.
            Log.i(
                "Received token response which expires in ${
                    tokenResponse.expiresIn.toDuration(DurationUnit.SECONDS).inWholeHours
                } hours"
            )

            return Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops rather than being reported as a
            // parse failure.
            if (e is CancellationException) throw e
            Log.e(
                "Error parsing token response ${response.status}: ${e.message}"
            )
            return Result.failure(e)
        }
    }
}
