/*
 * Each call sends a relative request on the shared client and passes the response through checked,
 * which throws on any non-success status. getUser, syncUser and updateUser let that exception
 * reach the caller. The login configuration and status calls wrap it in a Result instead. Only
 * getUser treats a status, 404, as an answer rather than a failure.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.User

/**
 * The program's own user backend, through the client that UserSession.createHttpClient builds
 * (its default request names the host): user records, the login configuration and the service
 * status. A failed request carries the URL, the status and the body, as the API client's do.
 */
class UserApi(val client: HttpClient) {
    /** The user's record, or null when the backend holds none. */
    suspend fun getUser(email: String): User? {
        val response = client.get { url { appendPathSegments("users", email) } }
        // The 404 test comes before checked, which would otherwise throw for it.
        if (response.status == HttpStatusCode.NotFound) return null
        return response.checked().body()
    }

    /** Creates or refreshes the user's record; the answer is the user's licence token, or null when there is none. */
    suspend fun syncUser(user: User): String? =
        client.post("users/sync") {
            contentType(ContentType.Application.Json)
            setBody(user)
        }.checked().bodyAsText().ifBlank { null }

    suspend fun updateUser(user: User) {
        client.put {
            url { appendPathSegments("users", user.email) }
            contentType(ContentType.Application.Json)
            setBody(user)
        }.checked()
    }

    /**
     * runCatching also captures a failure while decoding the body, not only a failed status.
     */
    suspend fun getAppLoginConfig(): Result<AppLoginConfig> = runCatching { client.get("login-config").checked().body() }

    /** The service's status message. */
    suspend fun getServiceStatus(): Result<String> = runCatching { client.get("status").checked().bodyAsText() }

    /**
     * The response body is read into the message, so the thrown exception carries the server's
     * reply text.
     */
    private suspend fun HttpResponse.checked(): HttpResponse =
        if (status.isSuccess()) this else throw Exception("${request.url}:\n$status\n${bodyAsText()}")
}
