/*
 * Obtains an app-only bearer token using the OAuth client-credentials grant. Each call opens its
 * own CIO client and posts the owner's client id and secret as form data. It decodes the JSON
 * reply with the owner's Json instance and writes the access token back to the owner. On failure
 * it returns null instead of throwing.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.network.HmrcTokenResponse

internal class ClientCredentialsTokenRefresher(
    private val owner: BusinessDetailsClient,
) {
    suspend fun refreshTokens(params: RefreshTokensParams): BearerTokens? = try {
        // The client is closed as soon as the response is in; the body is read afterwards.
        val resp = HttpClient(CIO).use { client ->
            client.post("${owner.baseUrl}oauth/token") {
                setBody(
                    FormDataContent(
                        Parameters.build {
                            append("grant_type", "client_credentials")
                            append("client_id", owner.clientId)
                            append("client_secret", owner.clientSecret)
                        }
                    )
                )
            }
        }

        if (!resp.status.isSuccess()) {
            Log.e { "Failed to refresh app-only token: ${resp.status}" }
            null
        } else {
            val body = resp.bodyAsText()
            val tokens = owner.jsonInstance.decodeFromString<HmrcTokenResponse>(body)
            owner.appAccessToken = tokens.accessToken
            Log.i { "Refreshed app-only HMRC client credentials token" }
            // This grant issues no refresh token, so null is passed on.
            BearerTokens(tokens.accessToken, null)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that cancelling the coroutine still works and is not hidden
        // as a null result.
        if (e is CancellationException) throw e
        Log.e { "Error refreshing app-only token: ${e.message}" }
        null
    }
}
