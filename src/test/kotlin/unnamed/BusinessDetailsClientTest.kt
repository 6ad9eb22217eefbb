/*
 * Tests the wire behaviour of BusinessDetailsClient against a JDK HttpServer on the loopback
 * address. The server records every request into seen and answers through a handler that each test
 * may replace. A 401 answer adds a Bearer challenge. The tests check the headers the client sends,
 * how error bodies become messages, token encryption, the refused sign-in path and the rate limit.
 * Requests are timestamped on arrival, which lets the rate-limit test measure the spacing between
 * them.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.pcitsabridge.data.AccountSettings

/** The API client as the program builds it, against a small server on this machine. */
class BusinessDetailsClientTest {
    @TempDir
    lateinit var dir: Path

    /** One request as the server saw it. */
    class Seen(val method: String, val path: String, val headers: Map<String, String>, val body: String, val at: Long)

    /**
     * Requests in order of arrival; copy-on-write because the server's threads add while tests
     * read.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    /**
     * Answers 200 with an empty JSON object unless a test sets its own reply.
     */
    private var handler: (Seen) -> Pair<Int, String> = { 200 to "{}" }
    private lateinit var server: HttpServer
    private val saved = CopyOnWriteArrayList<List<String>>()
    private val config = AppConfig(Base64.getUrlEncoder().encodeToString(ByteArray(16) { it.toByte() }))
    private val nino = "AA123456A"

    @BeforeEach
    fun start() {
        System.setProperty("java.awt.headless", "true")
        System.setProperty(ApplicationSettings.FOLDER_PROPERTY, dir.toString())
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val request = Seen(
                exchange.requestMethod, exchange.requestURI.toString(),
                exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() },
                exchange.requestBody.readBytes().decodeToString(), System.currentTimeMillis()
            )
            seen += request
            val (status, body) = handler(request)
            // A 401 carries a Bearer challenge, as an OAuth-protected API sends.
            if (status == 401) exchange.responseHeaders.add("WWW-Authenticate", "Bearer")
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Each answer's correlation id is numbered by the count of requests seen so far.
            exchange.responseHeaders.add("X-CorrelationId", "corr-${seen.size}")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
    }

    @AfterEach
    fun stop() {
        server.stop(0)
        System.clearProperty(BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY)
    }

    /** The client with a signed-in HTTP client; the tokens are saved as the program saves them. */
    private fun client(access: String = "", refresh: String = "", testMode: Boolean = true): BusinessDetailsClient = runBlocking(Dispatchers.Main) {
        dir.resolve("test").createDirectories().resolve("AppSettings.json")
            .writeText("""{"isTestMode":$testMode,"deviceUUID":"device-1"}""")
        val accounts = AccountManager().apply { initialize("test") }
        BusinessDetailsClient(accounts, DeviceInfo(), config) { name, r, a -> saved += listOf(name, r, a) }.also {
            it.updateTokens("", config.encryptToken(refresh.ifEmpty { null }), config.encryptToken(access.ifEmpty { null }), "Jane")
        }
    }

    @Test
    fun `a refused sign-in fails and frees the redirect port for the next one`() = runBlocking {
        val api = client()
        val account = ActiveAccount(AccountSettings("Jane", nino = nino), null)
        // Done twice: the second sign-in only gets its own refusal if the first freed the redirect
        // listener's port.
        repeat(2) {
            val signIn = async(Dispatchers.IO) { api.getAuthorization(account, api.buildAuthorizationUrl(account)) }
            withContext(Dispatchers.IO) {
                // Calls the redirect listener with an error, as a browser would when the user
                // refuses.
                while (runCatching { URI("http://127.0.0.1:55101/auth-redirect?error=access_denied").toURL().readText() }.isFailure) delay(100)
            }
            assertEquals("Authorisation refused: access_denied", signIn.await().exceptionOrNull()?.message)
        }
        // A refusal never reaches the token endpoint, and nothing is saved.
        assertTrue(seen.none { it.path == "/oauth/token" } && saved.isEmpty())
    }

    @Test
    fun `a GET sends the API version, the test scenario and the fraud-prevention headers`() = runBlocking {
        val api = client()
        handler = { 200 to """{"businessId":"XAIS1","typeOfBusiness":"self-employment"}""" }
        // API version "2.0" and scenario "STATEFUL" are passed through into the Accept and
        // gov-test-scenario headers.
        assertEquals("XAIS1", api.fetchBusinessDetail(nino, "XAIS1", "2.0", "STATEFUL").getOrThrow().businessId)
        val headers = seen.single().headers
        assertEquals("/individuals/business/details/$nino/XAIS1", seen.single().path)
        assertEquals("application/vnd.hmrc.2.0+json", headers["accept"])
        assertEquals("STATEFUL", headers["gov-test-scenario"])
        assertEquals("DESKTOP_APP_DIRECT", headers["gov-client-connection-method"])
        assertEquals("device-1", headers["gov-client-device-id"])
        // The timezone is sent as a UTC offset in whole hours, for example "UTC+01:00".
        assertTrue(headers["gov-client-timezone"]!!.matches(Regex("UTC[+-]\\d\\d:00")))
        assertEquals("width=800&height=600", headers["gov-client-window-size"])
        assertTrue(headers["gov-vendor-license-ids"]!!.endsWith("=test"))
        // The device's details are encoded once, so one decoding gives them back.
        val agent = headers["gov-client-user-agent"]!!.split("&").associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        assertEquals(DeviceInfo().osVersion, agent["os-version"])
    }

    @Test
    fun `outside test mode no test scenario is sent`() = runBlocking {
        val api = client(testMode = false)
        handler = { 200 to """{"businessId":"XAIS1","typeOfBusiness":"self-employment"}""" }
        api.fetchBusinessDetail(nino, "XAIS1", "2.0", "STATEFUL").getOrThrow()
        // The same call outside test mode sends no gov-test-scenario header.
        assertEquals(null, seen.single().headers["gov-test-scenario"])
    }

    @Test
    fun `an error body becomes the message that the screens show`() = runBlocking {
        val api = client()
        handler = {
            422 to """{"code":"INVALID_REQUEST","message":"Invalid request","errors":[{"code":"FORMAT_TAX_YEAR","message":"The provided tax year is invalid"}]}"""
        }
        val message = api.fetchBusinessList(nino).exceptionOrNull()!!.message
        // The message is the status line, the top-level message and code, then one line per listed
        // error, each with its code.
        assertEquals("422 Unprocessable Entity: Invalid request (INVALID_REQUEST)\nThe provided tax year is invalid (FORMAT_TAX_YEAR)", message)
    }

    @Test
    fun `only the authority's JSON error body is rewritten`() {
        // Bodies that are not the authority's JSON error give no rewritten message.
        assertEquals(null, ErrorMapper.messageFor("https://host/x:\n502 Bad Gateway\n<html>down</html>"))
        assertEquals(null, ErrorMapper.messageFor("Not Found"))
        val failure = ErrorMapper.mapResult(Result.failure<Unit>(Exception("No permission to access x")))
        // mapResult keeps such a failure's message unchanged.
        assertEquals("No permission to access x", failure.exceptionOrNull()?.message)
    }

    @Test
    fun `stored secrets read back only under their own key`() {
        val stored = config.encryptToken("token-1")
        assertEquals("token-1", config.decryptToken(stored))
        // A config built from any other key cannot read the token and gives null.
        assertEquals(null, AppConfig(Base64.getUrlEncoder().encodeToString(ByteArray(16))).decode(stored))
        // A null token encrypts to an empty string, and an empty string decodes to null.
        assertEquals("" to null, config.encryptToken(null) to config.decode(""))
    }

    @Test
    fun `the rate limit holds a fourth request back until a second has passed`() = runBlocking {
        val api = client()
        handler = { 200 to """{"listOfBusinesses":[]}""" }
        (1..4).map { async(Dispatchers.IO) { api.fetchBusinessList(nino) } }.awaitAll()
        val times = seen.map { it.at }.sorted()
        // For example, arrivals at 0, 5, 10 and 1000 ms pass: three within 900 ms, the fourth at
        // least 950 ms after the first.
        assertTrue(times[2] - times[0] < 900, "three requests go at once")
        assertTrue(times[3] - times[0] >= 950, "the fourth waits for the window")
    }
}
