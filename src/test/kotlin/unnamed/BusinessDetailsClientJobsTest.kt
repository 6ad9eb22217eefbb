/*
 * Drives a BusinessDetailsClient, built as the program builds it, against the local MTD API server
 * on a free port. Each test points the client at that server through a system property. It gets
 * tokens either by the full browser sign-in or by a client-credentials grant. It then sets up
 * businesses or VAT data and checks that they read back and that the matching obligations change.
 * Every token save passes through a callback into saved, so the tests can count saves and compare
 * tokens. The settings folder is a fresh temporary directory per test, and the property is cleared
 * after each test.
 */
package unnamed

import io.ktor.http.parseQueryString
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.MtdApiStandIn
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.VatReturn

/** The API client's jobs, as the program builds the client, against the MTD API stand-in. */
class BusinessDetailsClientJobsTest {
    @TempDir
    lateinit var dir: Path

    private val standIn = MtdApiStandIn()
    private lateinit var base: String
    /**
     * Each entry is one token save as the client reports it: account name, encrypted refresh
     * token, encrypted access token.
     */
    private val saved = CopyOnWriteArrayList<List<String>>()
    /**
     * A fixed key, so tokens encrypted here decrypt under the same config the client uses.
     */
    private val config = AppConfig(Base64.getUrlEncoder().encodeToString(ByteArray(16) { it.toByte() }))
    private val nino = "AA123456A"
    private val vrn = "123456789"

    @BeforeEach
    fun start() {
        System.setProperty("java.awt.headless", "true")
        // Keeps settings and account files inside this test's temporary directory.
        System.setProperty(ApplicationSettings.FOLDER_PROPERTY, dir.toString())
        // Starting the server returns its port; the base URL ends with a slash so paths can be
        // appended.
        base = "http://127.0.0.1:${standIn.start()}/"
        System.setProperty(BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY, base)
    }

    @AfterEach
    fun stop() {
        standIn.stop()
        // Cleared so later tests do not reach a stopped server.
        System.clearProperty(BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY)
    }

    private fun client(access: String = "", refresh: String = ""): BusinessDetailsClient = runBlocking(Dispatchers.Main) {
        // The settings file must exist before AccountManager initializes, so the client sees test
        // mode and a fixed device id.
        dir.resolve("test").createDirectories().resolve("AppSettings.json").writeText("""{"isTestMode":true,"deviceUUID":"device-1"}""")
        val accounts = AccountManager().apply { initialize("test") }
        BusinessDetailsClient(accounts, DeviceInfo(), config) { name, r, a -> saved += listOf(name, r, a) }.also {
            // Empty strings become null before encryption, so an unset token is stored as absent.
            it.updateTokens("", config.encryptToken(refresh.ifEmpty { null }), config.encryptToken(access.ifEmpty { null }), "Jane")
        }
    }

    /** A client signed in with an application token from the stand-in. */
    private fun signedIn(): BusinessDetailsClient {
        val request = HttpRequest.newBuilder(URI("${base}oauth/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build()
        // A client-credentials grant gives a usable access token without the browser round trip.
        val answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        return client(access = Json.parseToJsonElement(answer).jsonObject["access_token"]!!.jsonPrimitive.content)
    }

    /**
     * Creates the business and returns the businessId from the response body.
     */
    private suspend fun BusinessDetailsClient.business(business: TestBusiness): String =
        Json.parseToJsonElement(saveTestBusiness(nino, business).getOrThrow().bodyText).jsonObject["businessId"]!!.jsonPrimitive.content

    @Test
    fun `signing in authorises, exchanges the code for tokens and refreshes them`() = runBlocking {
        val api = client()
        val account = ActiveAccount(AccountSettings("Jane", nino = nino, vrn = vrn), null)
        val url = api.buildAuthorizationUrl(account)
        // Both scopes are asked for because the account has a nino and a vrn.
        assertEquals("${HmrcScope.ITSA.oauthScopes} ${HmrcScope.VAT.oauthScopes}", parseQueryString(URI(url).rawQuery)["scope"])
        // Run on IO because getAuthorization waits for the redirect until the URL is opened below.
        val signIn = async(Dispatchers.IO) { api.getAuthorization(account, url) }
        // The browser's part: open the URL, which the stand-in sends on to the redirect listener.
        withContext(Dispatchers.IO) {
            // Opening the URL fails until the redirect listener is up, so it is retried every 100
            // ms.
            while (runCatching { URI(url).toURL().readText() }.isFailure) delay(100)
        }
        assertTrue(signIn.await().isSuccess)
        // Sign-in saves tokens exactly once; the refresh token is kept for the next step.
        val (name, refresh, _) = saved.single()
        assertEquals("Jane", name)

        // An access token the stand-in does not know is refused; the client refreshes and retries.
        api.updateTokens("", refresh, config.encryptToken("stale"), "Jane")
        // The stale token is refused, and the client refreshes and retries, which makes a second
        // save.
        assertTrue(api.fetchBusinessList(nino).isSuccess)
        val (_, newRefresh, newAccess) = saved.last()
        assertEquals(2, saved.size)
        // A refresh gives a new refresh token, not the one it used.
        assertNotEquals(config.decode(refresh), config.decode(newRefresh))
        assertTrue(config.decode(newAccess)!!.isNotEmpty())
    }

    @Test
    fun `the businesses set up are listed and one reads back in full`() = runBlocking {
        val api = signedIn()
        val bakery = api.business(TestBusiness("self-employment", tradingName = "Jane's Bakery", commencementDate = "2024-04-06"))
        val flat = api.business(TestBusiness("uk-property", tradingName = "Flat 1"))
        assertEquals(setOf(bakery, flat), api.fetchBusinessList(nino).getOrThrow().map { it.businessId }.toSet())
        val detail = api.fetchBusinessDetail(nino, bakery).getOrThrow()
        assertEquals(listOf("self-employment", "Jane's Bakery", "2024-04-06"), listOf(detail.typeOfBusiness, detail.tradingName, detail.commencementDate))
    }

    @Test
    fun `a quarterly update fulfils the income and expenditure obligation of its quarter`() = runBlocking {
        val api = signedIn()
        val id = api.business(TestBusiness("self-employment", commencementDate = "2024-04-06"))
        // A local function, so each call reads the obligations afresh from the server.
        suspend fun quarters() = api.fetchIncomeAndExpenditure(nino, "2024-04-06", "2025-04-05").getOrThrow().obligations.single().obligationDetails
        // A business starting 2024-04-06 has four quarters, ending on the 5th of July, October,
        // January and April.
        assertEquals(listOf("2024-07-05", "2024-10-05", "2025-01-05", "2025-04-05"), quarters().map { it.periodEndDate })
        assertTrue(quarters().all { it.status == "open" })

        val period = SelfEmploymentPeriod(
            DataStructSerializer.deserialize(
                """{"periodDates":{"periodStartDate":"2024-04-06","periodEndDate":"2024-07-05"},"periodIncome":{"turnover":1000.5}}""",
                "SelfEmploymentPeriod"
            )
        )
        api.submitSelfEmploymentCumulative(nino, id, period).getOrThrow()
        val after = quarters()
        assertEquals(listOf("fulfilled", "open", "open", "open"), after.map { it.status })
        // A fulfilled obligation is stamped with today's date.
        assertEquals(LocalDate.now().toString(), after.first().receivedDate)
        // The period is read back by tax year "2024-25" and must match what was sent.
        assertTrue(period.getData().isDataMatch(api.getSelfEmploymentPeriod(nino, id, "2024-25").getOrThrow()!!.getData()))
    }

    @Test
    fun `a VAT return is submitted, reads back and fulfils its obligation`() = runBlocking {
        val api = signedIn()
        // The window runs from a year ago to today, which must hold at least one open obligation.
        val (from, to) = LocalDate.now().minusYears(1).toString() to LocalDate.now().toString()
        val open = api.getVatObligations(vrn, from, to).getOrThrow().obligations.first { it.open }
        val vatReturn = VatReturn(open.periodKey, 100.0, 0.0, 100.0, 40.0, 60.0, 500.0, 200.0, 0.0, 0.0, finalised = true)
        assertTrue(api.submitVatReturn(vrn, vatReturn).isSuccess)
        assertEquals(vatReturn, api.getVatReturn(vrn, open.periodKey).getOrThrow())
        val fulfilled = api.getVatObligations(vrn, from, to).getOrThrow().obligations.single { it.periodKey == open.periodKey }
        // The obligation is fulfilled with status "F" and received today.
        assertEquals("F" to LocalDate.now().toString(), fulfilled.status to fulfilled.received)
    }
}
