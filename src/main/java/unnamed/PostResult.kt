package unnamed

import io.ktor.http.Headers

/**
 * Captured HTTP POST response: headers, body text, and the submitted URL.
 *
 * Exposes common response metadata as computed properties.
 */
data class PostResult(
    private val headers: Headers,
    val bodyText: String,
    private val url: String
) {
    /**
     * A missing header yields fixed placeholder text, so these getters never return null.
     */
    val correlationId: String
        get() = headers["X-CorrelationId"] ?: "No correlation id returned"
    val receiptId: String
        get() = headers["Receipt-ID"] ?: "No receipt id returned"
    val location: String
        get() = headers["Location"] ?: "No location returned"
}
