package unnamed

import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Result
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import uk.co.norviria.common.log.Log

class BusinessDetailsClient(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long>,
    private val errorMapper: ErrorMapper,
    private var accessToken: String? = null
) {
  suspend fun getAuthorization(activeAccount: ActiveAccount, description: String): Result<Unit> {
    return try {
      Log.i("Opening authorization URL: $description")

      // Without a desktop the wait below still runs, so a manually opened URL can complete the
      // flow.
      if (!Desktop.isDesktopSupported()) {
        Log.w("Desktop not supported. Please open this URL manually: $description")
      } else {
        // browse can block, so it runs off the caller's dispatcher.
        withContext(Dispatchers.IO) {
          Desktop.getDesktop().browse(URI(description))
        }
      }

      // Wait for the browser redirect to deliver the code, for at most 30 minutes
      val code = withTimeout(30.minutes) {
        errorMapper.awaitRedirect(
          redirectPort = 55101,
          successHtml = listOf(
            "Valid Grant",
            "Permission Granted. The Application will now check that it has access",
            "Please close this window and return to the application."
          )
        )
      }

      Log.i("Received authorization code")

      // Swap the code for the access token
      exchangeAuthCode(activeAccount, code)
    } catch (e: CancellationException) {
      Log.i("HMRC getAuthorization was cancelled, maybe restarted?")
      // Rethrow so coroutine cancellation propagates instead of becoming a Result.failure below.
      // The timeout from withTimeout is also a CancellationException, so it leaves here rather
      // than as a failure.
      throw e
    } catch (e: Exception) {
      Log.e("HMRC Authorization failed: ${e.message}")
      Result.failure(e)
    } finally {
      // Always release, even if the user cancels or the timeout hits
      errorMapper.release()
    }
  }
  
  fun buildAuthorizationUrl(activeAccount: ActiveAccount) = buildString {
    val requestedScopes = AccessScopes.scopesFor(activeAccount).joinToString(" ") { scope ->
      oauthScopesAsText(scope)
    }

    val parameters = Parameters.build {
      append("client_id", clientId)
      append("response_type", "code")
      append("scope", requestedScopes)
      // The port must match redirectPort passed to awaitRedirect, or the redirect never reaches
      // the listener.
      append("redirect_uri", "http://localhost:55101/auth-redirect")
      append("access_type", "offline")
    }

    append(baseUrl)
    // baseUrl must end with a slash, since this path is appended directly.
    append("oauth/authorize?")
    append(parameters.formUrlEncode())
  }
}
