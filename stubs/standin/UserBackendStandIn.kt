// Stand-in for the program's own user backend (the host that UserSession names), for runs and
// tests on this machine: it keeps user records (get, sync, update) in memory and answers the login
// configuration and the service status. It is also the licence server, and it always refuses: a
// sync answers with no licence, and the records it keeps hold no plan, so the program reports no
// active subscription. See README, "Stand-ins".
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import uk.co.norviria.User

class UserBackendStandIn : StandInServer() {
    private val users = ConcurrentHashMap<String, User>()
    private val format = Json { ignoreUnknownKeys = true }

    override fun Application.module() {
        routing {
            get("/users/{email}") {
                val user = users[call.parameters["email"]]
                call.reply(
                    if (user == null) error(HttpStatusCode.NotFound, "NOT_FOUND", "No such user")
                    else Reply(HttpStatusCode.OK, format.encodeToJsonElement(User.serializer(), user))
                )
            }
            // A new user gets a record of its own, without plan; no licence is ever handed out.
            post("/users/sync") {
                val sent = format.decodeFromString(User.serializer(), call.receiveText())
                users.putIfAbsent(sent.email, User(sent.email, sent.ninos))
                call.reply(Reply(HttpStatusCode.NoContent))
            }
            // Only the NI numbers are the user's to change.
            put("/users/{email}") {
                val sent = format.decodeFromString(User.serializer(), call.receiveText())
                val updated = users.computeIfPresent(call.parameters["email"]!!) { _, user -> user.copy(ninos = sent.ninos) }
                call.reply(if (updated == null) error(HttpStatusCode.NotFound, "NOT_FOUND", "No such user") else Reply(HttpStatusCode.NoContent))
            }
            // No API client secrets are handed out: the MTD API stand-in asks for none.
            get("/login-config") { call.reply(Reply(HttpStatusCode.OK, obj("encClientSecret" to "", "encTestClientSecret" to ""))) }
            get("/status") { call.respondText("OK", ContentType.Text.Plain) }
        }
    }
}
