package unnamed

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteRecursively
import kotlin.io.path.ExperimentalPathApi
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import standin.MtdApiStandIn
import standin.UserBackendStandIn
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.AccountSettings

/**
 * The program built as main() builds it (createProgram), in a folder of its own, pointed at the
 * stand-ins for the tax authority's API and the user backend on this machine. Use it in a test as
 * `ProgramFixture().use { p -> ... }`: p.model is the app model; signIn, addAccount and authorise
 * take the steps a user takes; await waits for a flow's value.
 */
class ProgramFixture : AutoCloseable {
    val mtd = MtdApiStandIn()
    val backend = UserBackendStandIn()
    /**
     * The program's folder, named through FOLDER_PROPERTY and deleted on close.
     */
    val dir: Path = Files.createTempDirectory("program")
    val program: Program
    val model: ForeignPropertyViewModel get() = program.model

    init {
        System.setProperty("java.awt.headless", "true")
        System.setProperty(ApplicationSettings.FOLDER_PROPERTY, dir.toString())
        // All the properties are set before createProgram below, so the program is created with
        // them already in place.
        System.setProperty(BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY, "http://127.0.0.1:${mtd.start()}/")
        System.setProperty(UserSession.LOCAL_BASE_URL_PROPERTY, "http://127.0.0.1:${backend.start()}/")
        // The account manager saves on the main dispatcher, as in the program.
        program = runBlocking(Dispatchers.Main) { createProgram("test") }
    }

    /** Signs the user in, as the startup screen does. */
    fun signIn(email: String = "jane@example.com"): UserSession = runBlocking {
        // Both the sign-in and the login throw on failure rather than returning it.
        program.session.login(UserSignIn.signIn(email).getOrThrow()).getOrThrow()
    }

    /**
     * Asks for the authority over the active account and plays the browser's part. A sign-in that
     * the API client's rebuild for a just selected account cuts off is asked for again.
     */
    fun authorise() = runBlocking {
        // An account must already be selected; otherwise the !! fails the call.
        val account = model.clientSelection.value!!
        // Up to three rounds: connect, open the authorization URL with up to 50 tries 100 ms
        // apart, then wait 20 seconds for the selection to be authorised. If all three rounds
        // miss, the final await fails after its 60-second default.
        repeat(3) {
            model.sessionManager.connect(true)
            withContext(Dispatchers.IO) {
                val url = program.api.buildAuthorizationUrl(account.profile().let { account })
                repeat(50) {
                    if (runCatching { URI(url).toURL().readText() }.isSuccess) return@withContext
                    Thread.sleep(100)
                }
            }
            if (withTimeoutOrNull(20.seconds) { model.clientSelection.first { it?.isAuthorised == true } } != null) return@runBlocking
        }
        await(model.clientSelection) { it?.isAuthorised == true }
    }

    /**
     * Jane's account with [nino] for [taxYear], selected and authorised, with [businesses] set up
     * at the authority; their ids, once the program has read them.
     */
    fun withBusinesses(nino: String, taxYear: String, vararg businesses: TestBusiness): List<String> {
        signIn()
        runBlocking(Dispatchers.Main) {
            model.preferences.saveAccount(AccountSettings("Jane", nino = nino, activeTaxYear = taxYear))
            model.preferences.selectAccount("Jane")
        }
        await(model.clientSelection) { it?.nino == nino }
        authorise()
        // The authority shows before the API client takes its tokens from the selection: hand them on now.
        model.sessionManager.useTokensOf(model.clientSelection.value!!.account)
        // A request still on its way when the client takes the tokens again is cut off: it is sent again.
        val ids = runBlocking {
            // Up to five tries, pausing 200, 400, 600, 800 and 1000 ms after failures. The null
            // from also lets firstNotNullOf go on to the next try, and it throws if all five fail.
            businesses.map { business ->
                (1..5).firstNotNullOf { attempt -> program.api.saveTestBusiness(nino, business).getOrNull() ?: null.also { delay(200L * attempt) } }
            }.map { Json.parseToJsonElement(it.bodyText).jsonObject["businessId"]!!.jsonPrimitive.content }
        }
        model.refresh()
        // Returns once the program has read a summary for every business that was set up.
        await(model.niReturnsState) { it?.businessData?.summaries?.size == businesses.size }
        return ids
    }

    /** The alerts as they stand: read on the main thread, where the program changes them. */
    fun alerts(): List<ActivityItem> = runBlocking(Dispatchers.Main) { model.alerts.toList() }

    /**
     * Waits for the first value the predicate accepts, including a state flow's current value, and
     * throws on timeout.
     */
    fun <T> await(flow: Flow<T>, timeout: Duration = 60.seconds, predicate: (T) -> Boolean): T = runBlocking {
        withTimeout(timeout) { flow.first(predicate) }
    }

    @OptIn(ExperimentalPathApi::class)
    override fun close() {
        model.sessionManager.close()
        mtd.stop()
        backend.stop()
        // Cleared so that the next fixture sets its own ports and folder; a failed folder delete
        // is ignored.
        System.clearProperty(BusinessDetailsClient.LOCAL_BASE_URL_PROPERTY)
        System.clearProperty(UserSession.LOCAL_BASE_URL_PROPERTY)
        System.clearProperty(ApplicationSettings.FOLDER_PROPERTY)
        // The account manager writes its files on the main dispatcher, so deleting there cannot cut a write in two.
        runBlocking(Dispatchers.Main) { runCatching { dir.deleteRecursively() } }
    }
}
