package unnamed

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentSettings
import kotlin.time.Duration.Companion.milliseconds

class BusinessDetailsClient(
  private val settingsStore: SettingsStore,
  val tokenProvider: AuthSession,
  val logger: (level: String, tag: String, message: String) -> Unit,
) {

  /**
   * Checks the agent's authority by sending an agent invitation request
   * and mapping the response status.
   */
  suspend fun hasAgentAuthority(settings: AgentSettings): Result<Boolean> {
    // Ensure HTTP client is ready
    awaitHttpClient().onFailure { err -> return Result.failure(err) }
    val result = sendAgentInvitation(settings, CHECK_AGENT_ASN_VERSION, "STATEFUL")
    // Only statuses other than 2xx, 404, 401 and 403 become a failure, through the exception
    // thrown inside mapCatching.
    return result.mapCatching { response ->
      when {
        response.status.isSuccess() -> {
          Log.i("Agent ${settings.asn} has authority")
          true
        }
        response.status == HttpStatusCode.NotFound -> {
          Log.i("Agent ${settings.asn} authority not found")
          false
        }
        response.status == HttpStatusCode.Unauthorized -> {
          Log.i("Agent ${settings.asn} authority unauthorised")
          false
        }
        response.status == HttpStatusCode.Forbidden -> {
          Log.i("Agent ${settings.asn} authority forbidden")
          false
        }
        else -> {
          Log.i("Agent ${settings.asn} authority: ${response.status}")
          // Get body for error message
          val body = response.bodyAsText()
          throw Exception("hasAgentAuthority:\n${response.status}\n$body")
        }
      }
    }.processResult()
  }

  private var accessToken: String? = null
  /**
   * Holds expiry times, not send times: a slot frees once the clock passes its entry.
   */
  private val requestTimestamps = CopyOnWriteArrayList<Long>()

  val json: Json = Json

  /**
   * Reserves a slot in the rate-limit window, waiting while the window is full.
   * Returns the expiry time registered for the reserved slot.
   */
  private suspend fun reserveSlot(): Long {
    var deadline: Long
    requestTimestamps.removeIf { ts -> isExpired(ts) }
    while (true) {
      // Allows at most MAX_REQUESTS unexpired slots; each new slot expires WINDOW_MS from now.
      if (requestTimestamps.size < MAX_REQUESTS) {
        deadline = System.currentTimeMillis() + WINDOW_MS
        requestTimestamps.add(deadline)
        break
      }
      // Window full – wait briefly for the oldest slot to expire
      val now = System.currentTimeMillis()
      // The list is never empty here, since it holds at least MAX_REQUESTS entries.
      val oldest = requestTimestamps.min()
      // Capped at MAX_DELAY_MS so the loop rechecks often: an oldest slot 3000 ms away still waits
      // only 200 ms.
      val delayMs = (oldest - now).coerceAtMost(MAX_DELAY_MS)
      // The cleanup below compares against the time taken before this wait, so slots that expire
      // during it are cleared on a later pass.
      if (delayMs > 0) delay(delayMs.milliseconds)
      // Clean up after wait
      requestTimestamps.removeIf { ts -> isBefore(now, ts) }
    }
    return deadline
  }

  // Moves the expiry of a reserved slot earlier so that it frees up sooner.
  private fun shortenDeadline(oldDeadline: Long) {
    // Only the first entry with this expiry changes; if it was already removed, nothing happens.
    val idx = requestTimestamps.indexOfFirst { it == oldDeadline }
    // The slot now expires FAILED_REQUEST_MS after it was reserved: now+10000 becomes now+1500.
    if (idx >= 0) requestTimestamps[idx] = requestTimestamps[idx] - (WINDOW_MS - FAILED_REQUEST_MS)
  }

  companion object {
    private const val CHECK_AGENT_ASN_VERSION = "2.0"

    // Rate-limit: max 3 requests per 10-second window
    private const val MAX_REQUESTS = 3
    private const val WINDOW_MS = 10000L
    private const val FAILED_REQUEST_MS = 1500L
    private const val MAX_DELAY_MS = 200L

    private fun isExpired(ts: Long) = System.currentTimeMillis() > ts
    private fun isBefore(limit: Long, ts: Long) = ts < limit
  }

}
