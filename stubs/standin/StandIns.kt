// Stand-in start: runs the stand-ins for the tax authority's MTD API (MtdApiStandIn) and for the
// program's own user backend (UserBackendStandIn) on this machine, and prints the settings that
// point the program at them. See README, "Stand-ins".
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import unnamed.BusinessDetailsClient
import unnamed.UserSession

/** A server on 127.0.0.1; port 0 takes a free one. */
abstract class StandInServer {
    private var server: EmbeddedServer<*, *>? = null

    protected abstract fun Application.module()

    /** Starts the server and gives its port. */
    fun start(port: Int = 0): Int {
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") { module() }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(0, 0)
        server = null
    }
}

/** An answer: status, JSON body (none for null) and extra headers. */
class Reply(val status: HttpStatusCode, val body: JsonElement? = null, val headers: Map<String, String> = emptyMap())

suspend fun ApplicationCall.reply(reply: Reply) {
    reply.headers.forEach { (name, value) -> response.header(name, value) }
    if (reply.body == null) respond(reply.status)
    else respondText(reply.body.toString(), ContentType.Application.Json, reply.status)
}

/** A JSON object from pairs; null values are left out, lists become arrays. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (key, value) -> key to json(value) })

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}

fun error(status: HttpStatusCode, code: String, message: String) = Reply(status, obj("code" to code, "message" to message))

/** Starts both stand-ins: ports from the arguments, else 8301 (MTD API) and 8302 (user backend). */
fun main(args: Array<String>) {
    val api = MtdApiStandIn().start(args.getOrNull(0)?.toInt() ?: 8301)
    val backend = UserBackendStandIn().start(args.getOrNull(1)?.toInt() ?: 8302)
    println("MTD API stand-in on http://127.0.0.1:$api/, user backend stand-in on http://127.0.0.1:$backend/")
    println("Start the program with:")
    println(
        "JAVA_TOOL_OPTIONS=\"-D${BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY}=http://127.0.0.1:$api/ " +
            "-D${UserSession.LOCAL_BASE_URL_PROPERTY}=http://127.0.0.1:$backend/\" mvn -B -q compile exec:exec"
    )
    Thread.currentThread().join()
}
