/*
 * Builds bearer tokens from whatever the two Refs hold at the time of each call.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlin.jvm.internal.Ref
import uk.co.norviria.common.log.Log

internal class StoredTokensLoader(
    private val accessTokenRef: Ref.ObjectRef<String?>,
    private val refreshTokenRef: Ref.ObjectRef<String?>,
) {
    suspend fun loadStoredTokens(): BearerTokens? {
        // Returns null when no access token is held, even if a refresh token is present.
        return accessTokenRef.element?.let {
            Log.i { "Loaded HMRC bearer tokens" }
            BearerTokens(it, refreshTokenRef.element)
        }
    }
}
