/*
 * Renews user bearer tokens from the refresh token held in a shared Ref cell. On success, the raw
 * tokens go into both Refs. Copies encoded by the owner's gateway go into the owner's fields and
 * then to the owner's log callback, keyed by storageKey.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import kotlin.jvm.internal.Ref
import uk.co.norviria.common.log.Log

internal class SilentTokenRefresher(
    private val owner: BusinessDetailsClient,
    private val refreshTokenRef: Ref.ObjectRef<String?>,
    private val accessTokenRef: Ref.ObjectRef<String?>,
    private val storageKey: String,
) {
    suspend fun refreshTokens(params: RefreshTokensParams): BearerTokens? {
        // A failed refresh yields null here and so also reaches the error log below.
        return refreshTokenRef.element?.let {
            Log.i { "Doing HMRC client refresh token" }
            owner.refreshToken(it).getOrNull()?.also { response ->
                Log.i { "Successfully refreshed hmrc bearer tokens silently" }
                accessTokenRef.element = response.accessToken
                // A response without a refresh token sets this to null, so the next call logs "No
                // refresh token available".
                refreshTokenRef.element = response.refreshToken
                owner.accessToken = owner.gateway.encode(response.accessToken)
                // A missing refresh token is stored as the encoding of "" rather than null.
                owner.refreshToken = owner.gateway.encode(response.refreshToken ?: "")
                // The callback receives the encoded values just assigned above, not the raw ones.
                owner.logCallback.invoke(
                    storageKey,
                    owner.refreshToken,
                    owner.accessToken
                )
            }?.let {
                BearerTokens(it.accessToken, it.refreshToken)
            } ?: run {
                Log.w { "Failed refreshed hmrc bearer tokens silently" }
                null
            }
        } ?: run {
            Log.e { "No refresh token available for token refresh" }
            null
        }
    }
}
