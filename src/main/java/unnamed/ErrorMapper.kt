/*
 * Runs a one-shot local HTTP listener that captures a browser sign-in redirect, and rewrites
 * request failures that carry a JSON error body into readable messages. awaitRedirect and release
 * share the server field. Each new wait first stops any earlier listener, and the caller must call
 * release after the code arrives, because the listener keeps running until then. The companion's
 * mapResult parses failure messages through messageFor, and ResultHandler and the Result
 * extensions are thin entry points into it.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpStatusCode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The sign-in's redirect listener, and the mapping of the tax authority's error bodies to the
 * messages that the screens show.
 */
class ErrorMapper {
    private var server: HttpServer? = null

    /**
     * Listens on this machine's [redirectPort] for the browser's redirect to /auth-redirect and
     * returns the authorisation code that it carries; the browser is shown [successHtml], a
     * paragraph each. A redirect with an error instead of a code fails with it.
     */
    suspend fun awaitRedirect(redirectPort: Int, successHtml: List<String>): String {
        // Stopping any earlier listener first avoids a bind failure when the same port is used
        // again.
        release()
        val code = CompletableDeferred<String>()
        // Bound to the loopback address only, so only this machine can reach it. A backlog of 0
        // leaves the queue length to the system.
        val listener = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), redirectPort), 0)
        listener.createContext("/auth-redirect") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val received = query["code"]
            // With neither error_description nor error present, the text reads "null".
            val lines = if (received != null) successHtml else listOf("Authorisation failed: ${query["error_description"] ?: query["error"]}")
            // Ampersands are escaped first, so the entities added for < and > are not escaped a
            // second time.
            val page = lines.joinToString("", "<html><body>", "</body></html>") {
                "<p>" + it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"
            }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The length is the exact byte count of the page, and use() closes the body, which
            // ends the exchange.
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
            // A deferred completes only once, so a second redirect still gets a page but cannot
            // change the code already returned.
            if (received != null) code.complete(received)
            else code.completeExceptionally(Exception("Authorisation refused: ${query["error_description"] ?: query["error"]}"))
        }
        listener.start()
        server = listener
        return code.await()
    }

    /** Stops the redirect listener, so that the port is free for the next sign-in. */
    fun release() {
        // stop(0) closes the listener at once, without waiting for open exchanges to finish.
        server?.stop(0)
        server = null
    }

    companion object {
        /**
         * A failure whose message is "<request>:\n<status>\n<body>" with the tax authority's JSON
         * error body gets the message the screens show instead: the status and the error's message
         * and code, then each listed error on a line of its own. Cancellation is rethrown; anything
         * else passes through unchanged.
         */
        fun <T> mapResult(result: Result<T>): Result<T> {
            val error = getOrRethrow(result).exceptionOrNull() ?: return result
            val message = error.message?.let { messageFor(it) } ?: return result
            // The original failure is kept as the cause, so its stack trace is not lost.
            return Result.failure(Exception(message, error))
        }

        fun messageFor(failure: String): String? {
            // limit = 3 keeps any newlines of the body inside parts[2]. Example: the message "GET
            // /x:", newline, "400 Bad Request", newline, {"code":"FORMAT","message":"Bad"} becomes
            // "400 Bad Request: Bad (FORMAT)".
            val parts = failure.split("\n", limit = 3)
            if (parts.size < 3 || !parts[0].endsWith(":")) return null
            // The body may be followed by a line naming the URL.
            val body = errorBody(parts[2]) ?: errorBody(parts[2].substringBeforeLast("\n")) ?: return null
            // Items of errors that are not objects are skipped. A missing or non-array errors
            // field gives none.
            val listed = (body["errors"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            // A body with listed errors but no top-level message still gives the status line,
            // followed by those errors.
            if (text(body, "message") == null && listed.isEmpty()) return null
            return buildString {
                // The status as its code and standard wording, whatever reason phrase the server sent.
                append(parts[1].substringBefore(" ").toIntOrNull()?.let { HttpStatusCode.fromValue(it).toString() } ?: parts[1])
                text(body, "message")?.let { append(": ").append(describe(body)) }
                listed.forEach { append("\n").append(describe(it)) }
            }
        }

        private fun errorBody(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

        /**
         * runCatching turns a field that is an object or array, where jsonPrimitive throws, into
         * null, just as a JSON null becomes null.
         */
        private fun text(obj: JsonObject, name: String): String? = runCatching { obj[name]?.jsonPrimitive?.contentOrNull }.getOrNull()

        /**
         * A missing message leaves only the code part, e.g. " (FORMAT)"; a missing code leaves
         * only the message.
         */
        private fun describe(error: JsonObject): String =
            (text(error, "message") ?: "") + (text(error, "code")?.let { " ($it)" } ?: "")
    }
}

/** Maps the failures of the API client's requests, as [ErrorMapper.mapResult] does. */
object ResultHandler {
    fun <T> handle(result: Result<T>): Result<T> = ErrorMapper.mapResult(result)
}

/** As [ResultHandler.handle]; a success that holds null (nothing found) is handed on as it is. */
@Suppress("UNCHECKED_CAST")
fun <T> Result<T?>.handleResult(): Result<T> = ErrorMapper.mapResult(this) as Result<T>

fun <T> Result<T>.processResult(): Result<T> = ErrorMapper.mapResult(this)
