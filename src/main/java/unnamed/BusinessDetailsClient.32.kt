package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.use
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.network.HmrcTokenResponse

/**
 * HTTP client for HMRC APIs.
 *
 * Requests are rate limited internally using a 1-second sliding window
 * that allows at most 3 requests per second.
 */
class BusinessDetailsClient(
    private val tokenProvider: AppConfig,
    private val settingsStore: DeviceInfo,
    private val logger: Function3<String, String, String, Unit>
) {
    // Rate limiting: max 3 requests per second
    // Using synchronized block to ensure thread-safe access
    private val requestTimestamps = CopyOnWriteArrayList<Long>() // Thread-safe list
    private val fraudHeaderService = FraudHeaderService(getBuildVersion(), settingsStore)
    
    /**
     * Reserves a rate limit slot atomically. If limit reached, delays until slot available.
     * This ensures only one thread can reserve a slot at a time, preventing race conditions.
     * Returns the timestamp of the reserved slot to shorten the deadline when done.
     */
    private suspend fun reserveSlot(): Long {
        while (true) {
            // A synchronized block cannot suspend, so the lock only computes an outcome, and any
            // delay happens after the lock is released. The outcome is encoded as one number.
            val slotTimestamp = kotlinx.coroutines.runBlocking {
                synchronized(requestTimestamps) {
                    val currentTime = System.currentTimeMillis()
                    val cutoffTime = currentTime - 1000 // 1 second ago
                    
                    // Remove expired timestamps
                    requestTimestamps.removeAll { it < cutoffTime }
                    
                    // If we haven't reached limit, reserve a slot
                    if (requestTimestamps.size < 3) {
                        requestTimestamps.add(currentTime)
                        // Epoch milliseconds are always positive, so a positive result means a
                        // slot was reserved, as opposed to a wait.
                        return@runBlocking currentTime // Slot reserved
                    }
                
                    // At limit - calculate wait time until oldest timestamp expires
                    val oldestTimestamp = requestTimestamps.firstOrNull()
                    if (oldestTimestamp != null) {
                        // Example: oldest entry at 10_000 and now 10_400 gives a wait of 600 ms,
                        // returned as -600.
                        val waitTime = (oldestTimestamp + 1000) - currentTime
                        if (waitTime > 0) {
                            return@runBlocking -waitTime // negative = wait time
                        }
                    }
                    // Zero means no wait could be worked out, and the caller retries after a short
                    // delay.
                    return@runBlocking 0L // shouldn't happen, but retry
                }
            }
            
            when {
                slotTimestamp > 0 -> {
                    // Slot reserved, return timestamp to shorten deadline when done
                    return slotTimestamp
                }
                slotTimestamp < 0 -> {
                    // Wait time calculated (negative), delay and retry
                    delay(-slotTimestamp)
                }
                else -> {
                    // Should not happen, but avoid infinite loop
                    delay(10)
                }
            }
        }
    }
    
    /**
     * Shortens the deadline for a reserved slot to the completion time.
     * This allows other requests to start as soon as this request completes,
     * improving throughput while still respecting the rate limit.
     */
    private fun shortenDeadline(reservedTimestamp: Long) {
        synchronized(requestTimestamps) {
            // Remove the reserved timestamp and add completion time
            val index = requestTimestamps.indexOf(reservedTimestamp)
            // If the entry has already expired and been pruned by another caller, nothing is
            // re-added. With equal timestamps from the same millisecond, removing either one has
            // the same effect.
            if (index >= 0) {
                requestTimestamps.removeAt(index)
                // The completion time is appended last and is never earlier than any existing
                // entry, so the list stays in time order and firstOrNull() is the oldest. This
                // request's one-second window now counts from completion, not from its start.
                requestTimestamps.add(System.currentTimeMillis())
            }
        }
    }
    
    private val clientState = MutableStateFlow<HttpClient?>(null)
    private val json = Json {
        // Extra fields in the token response do not make decoding fail.
        ignoreUnknownKeys = true;
        serializersModule = SerializersModule {
            contextual(kotlinx.datetime.LocalDate::class, LocalDateSerializer)
            contextual(kotlinx.datetime.LocalDateTime::class, LocalDateTimeSerializer)
        }
    }

    /**
     * Refreshes the access token using the provided refresh token.
     * Returns the new token response if successful.
     */
    private suspend fun refreshToken(currentRefreshToken: String): Result<HmrcTokenResponse> {
        return try {
            // Wait for a rate limit slot and get the reserved timestamp
            val reservedTimestamp = reserveSlot()

            // A new client is created for each refresh, and use closes it on every exit path.
            HttpClient(io.ktor.client.engine.cio.CIO).use { client ->
                val response: HttpResponse = client.post("${getBaseUrl()}oauth/token") {
                    setBody(FormDataContent(Parameters.build {
                        append("grant_type", "refresh_token")
                        append("refresh_token", currentRefreshToken)
                        append("client_id", getClientId())
                        append("client_secret", getClientSecret())
                    }))

                    headers {
                        addAcceptHeader(this)
                    }
                }
                
                // Shorten deadline to completion time so other requests can start
                shortenDeadline(reservedTimestamp)

                // The slot is updated before the status check, so failed responses still count
                // toward the limit. If an exception occurs before that, the start timestamp simply
                // expires after one second.
                if (!response.status.isSuccess()) {
                    // If the body cannot be read, a placeholder is used so the failure is still
                    // logged and returned.
                    val errorBody = try {
                        response.bodyAsText()
                    } catch (e: Exception) {
                        "Unable to read error response body"
                    }
                    Log.e("Token refresh failed with status ${response.status}: $errorBody")
                    // This returns from refreshToken; use still closes the client.
                    return Result.failure(Exception("Failed to refresh token: ${response.status} - $errorBody"))
                }

                // Log the raw response size for debugging (body is only read when debug logging is enabled)
                Log.d { "Raw token response: ${response.bodyAsText().length} chars" }
                
                // Read the response body for parsing
                val responseText = response.bodyAsText()
                
                // Deserialize the JSON response
                val tokenResponse = json.decodeFromString<HmrcTokenResponse>(responseText)
                
                // Only lengths and presence are logged, never the token values.
                Log.i("Successfully refreshed token: access token length=${tokenResponse.accessToken.length}, refresh token ${if (tokenResponse.refreshToken != null) "received" else "not received"}")
                Result.success(tokenResponse)
            }
        } catch (e: Exception) {
            // Re-throw cancellation exceptions to properly handle coroutine cancellation
            if (e is kotlinx.coroutines.CancellationException) {
                // Rethrowing lets cancellation reach the caller instead of becoming a
                // Result.failure.
                throw e
            }
            
            // Log the failure reason
            val errorMessage = when (e) {
                is io.ktor.client.call.NoTransformationFoundException -> {
                    "Failed to deserialize token response: ${e.message}"
                }
                is io.ktor.client.network.sockets.ConnectTimeoutException -> {
                    "Connection timeout when refreshing token"
                }
                is java.net.SocketTimeoutException -> {
                    "Socket timeout when refreshing token"
                }
                is java.net.UnknownHostException -> {
                    "Unknown host when refreshing token - check network connection"
                }
                else -> {
                    "Token refresh failed with error: ${e.javaClass.simpleName} - ${e.message}"
                }
            }
            
            Log.e(errorMessage)
            // Every other exception, including a JSON decoding error, is returned unchanged as a
            // failure.
            Result.failure(e)
        }
    }

    companion object
}
