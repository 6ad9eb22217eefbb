package unnamed

import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.TestBusiness

/** The jobs from the program's start, through the app model as createProgram joins it, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class ProgramJobsTest {
    private val nino = "AA123456A"

    private fun ProgramFixture.account(name: String = "Jane", nino: String = this@ProgramJobsTest.nino, vrn: String = "") {
        model.sessionManager.updateAccountSettings(AccountSettings(name, nino, vrn))
        model.sessionManager.selectAccount(name)
        await(model.clientSelection) { it?.accountId == name }
    }

    @Test
    fun `the start screen signs the user in and refuses a malformed address`() = ProgramFixture().use { p ->
        runComposeUiTest {
            // As main() joins it (ProgramContent): the sign-in stand-in, then the session's login.
            setContent { StartupScreen({ email -> UserSignIn.signIn(email).mapCatching { p.program.session.login(it).getOrThrow() } }, {}) }
            onNodeWithText("Email address").performTextInput("not an address")
            onNodeWithText("Sign In").performClick()
            waitUntil(timeoutMillis = 5000) { onAllNodes(androidx.compose.ui.test.hasText("Not a valid email address", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            assertNull(p.model.userSession.value)
            onNodeWithText("Select a different account").performClick()
            onNodeWithText("Email address").performTextInput("jane@example.com")
            onNodeWithText("Sign In").performClick()
            waitUntil(timeoutMillis = 5000) { p.model.userSession.value != null }
        }
        assertEquals("jane@example.com", p.model.userSession.value?.email)
    }

    @Test
    fun `the account is authorised with HMRC, its authority reset, and the user logs out`() = ProgramFixture().use { p ->
        p.signIn()
        p.account()
        assertFalse(p.model.clientSelection.value!!.isAuthorised)
        p.authorise()
        // With the authority the model reads the account from the tax authority.
        assertNotNull(p.await(p.model.niReturnsState) { it != null })
        p.model.resetSession()
        p.await(p.model.clientSelection) { it?.isAuthorised == false }
        p.model.logOut()
        assertNull(p.model.userSession.value)
    }

    @Test
    fun `accounts are created in the dialog, with a confirmation for both numbers and no OK without a name or with a bad NI number`() =
        ProgramFixture().use { p ->
            p.signIn()
            runComposeUiTest {
                setContent {
                    // The accounts dialog as AppScreenContent wires it.
                    AccountsDialog("", emptyList(), p.model.isBusy, {}, { p.model.sessionManager.updateAccountSettings(it) }, {}, {}, {}, {}, {}, {})
                }
                onNodeWithText("Add Account").performClick()
                onNodeWithText("NI Number").performTextInput("AB12")
                onAllNodesWithText("OK").onLast().assertIsNotEnabled()
                onNodeWithText("Account Name").performTextInput("Jane")
                onAllNodesWithText("OK").onLast().assertIsNotEnabled()
                onNodeWithText("NI Number").performTextInput("3456C")
                onAllNodesWithText("OK").onLast().assertIsEnabled()
                onNodeWithText("VAT Number").performTextInput("123456789")
                onAllNodesWithText("OK").onLast().assertIsEnabled().performClick()
                onNodeWithText("Confirm Account Details").assertExists()
                onNodeWithText("Create").performClick()
                waitUntil(timeoutMillis = 5000) { p.model.preferences.accounts.value.any { it.name == "Jane" } }

                onNodeWithText("Add Account").performClick()
                onNodeWithText("Tax Agent").performClick()
                onNodeWithText("Account Name").performTextInput("Agency")
                onNodeWithText("Agent Reference Number").performTextInput("XARN1234567")
                onAllNodesWithText("OK").onLast().performClick()
                waitUntil(timeoutMillis = 5000) { p.model.preferences.accounts.value.any { it.name == "Agency" } }
            }
            val jane = p.model.preferences.accounts.value.single { it.name == "Jane" }
            assertEquals(listOf("AB123456C", "123456789"), listOf(jane.nino, jane.vrn))
            assertEquals("XARN1234567", p.model.preferences.accounts.value.single { it.name == "Agency" }.agent?.asn)
        }

    @Test
    fun `accounts are switched and deleted, test mode switches the accounts, and Home changes the tax year`() = ProgramFixture().use { p ->
        p.signIn()
        p.account("Jane")
        p.account("Bob", nino = "BB123456B")
        p.model.sessionManager.selectAccount("Jane")
        p.await(p.model.clientSelection) { it?.accountId == "Jane" }
        p.model.preferences.deleteAccount("Bob")
        p.await(p.model.preferences.accounts) { list -> list.map { it.name } == listOf("Jane") }
        // Home's tax year menu: open while the licence gives a trial (the stand-in grants no plan).
        runComposeUiTest {
            setContent { UserTabPanel(p.model.userSession.value, p.model.clientSelection.value, null, null, false, emptyList(), {}, {}, {}, { p.model.setTaxYear(it) }, {}, {}) }
            onNodeWithText("Free Trial for Quarters 1, 2 and 3").assertExists()
            onNodeWithText("Tax Year", substring = true).performClick()
            onNodeWithText("2025-26").performClick()
        }
        p.await(p.model.activeTaxYear) { it == "2025-26" }
        // The accounts dialog's switch, on the main thread as the window calls it.
        runBlocking(Dispatchers.Main) { p.model.setTestMode(true) }
        p.await(p.model.preferences.accounts) { it.isEmpty() }
        assertTrue(p.model.isTestMode())
        runBlocking(Dispatchers.Main) { p.model.setTestMode(false) }
        p.await(p.model.preferences.accounts) { list -> list.map { it.name } == listOf("Jane") }
        assertFalse(p.model.isTestMode())
    }

    @Test
    fun `Home shows the account, its obligations and its data source files, an encrypted one after its password`() = ProgramFixture().use { p ->
        p.signIn()
        p.account(vrn = "123456789")
        p.authorise()
        runBlocking { p.program.api.saveTestBusiness(nino, TestBusiness("self-employment", "Jane's Plumbing", "2025-04-06", "2026-04-05")).getOrThrow() }
        p.model.refresh()
        p.await(p.model.niReturnsState) { it?.bsToIEReturnDetails?.isNotEmpty() == true }
        p.await(p.model.vatAccountState) { it != null }
        val file = p.dir.resolve("accounts.xlsx").toFile()
        writeWorkbook(file, mapOf("Sheet1" to listOf(listOf("x", 1))))
        encryptWorkbook(file, "secret")
        runComposeUiTest {
            setContent { AppScreen(p.model) }
            onNodeWithText("Jane (AA123456A)").assertExists()
            onAllNodesWithText("Jane's Plumbing", substring = true).onFirst().assertExists()
            onAllNodesWithText("Quarter 1", substring = true).onFirst().assertExists()
            // Data source files, as Browse… hands them on: the workbook's password is asked for by file name.
            p.model.preferences.setFiles(listOf(FilePair(file.path)))
            // A wrong password is refused and asked for again; OK waits for a password. The data files
            // dialog is open meanwhile, its list taken before the password was entered.
            for (password in listOf("wrong", "secret")) {
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Password file").fetchSemanticsNodes().isNotEmpty() }
                if (password == "wrong") onNodeWithText("Change Data Source Files").performSemanticsAction(SemanticsActions.OnClick)
                assertTrue(p.alerts().none { it.message.startsWith("Loaded data") })
                onNodeWithText("OK").assertIsNotEnabled()
                onNodeWithText("Password").performTextInput(password)
                // Pressed through the alerts' dialog where one stands over the screen.
                onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
            }
            waitUntil(timeoutMillis = 30_000) { p.alerts().any { it.message.startsWith("Loaded data ${file.path}") } }
            // Import keeps the password entered: stored, and not asked for again.
            onNodeWithText("Import").performSemanticsAction(SemanticsActions.OnClick)
            assertTrue(p.model.preferences.accounts.value.single().files.single().encPassword.isNotEmpty())
            waitForIdle()
            assertTrue(onAllNodesWithText("Password file").fetchSemanticsNodes().isEmpty())
            onNodeWithText(file.path).assertExists()
        }
    }

    @Test
    fun `the menu reads the ITSA status and resets the authority, About opens the settings, and alerts show until cleared`() =
        ProgramFixture().use { p ->
            p.signIn()
            p.account()
            p.authorise()
            val logout = mutableStateOf(false)
            runComposeUiTest {
                setContent {
                    DropdownMenu(expanded = true, onDismissRequest = {}) {
                        renderMenuButtons(p.model.clientSelection.value, { p.model.loadItsaStatus("Jane") }, { p.model.resetSession() }, {}, { logout.value = true }, mutableStateOf(true))
                    }
                }
                onNodeWithText("ITSA Status").performClick()
            }
            // The stand-in holds no status for the NI number: the dialog's result is the authority's answer.
            assertNotNull(p.await(p.model.sessionManager.itsaStatusResult) { it != null })
            runComposeUiTest {
                setContent {
                    DropdownMenu(expanded = true, onDismissRequest = {}) {
                        renderMenuButtons(p.model.clientSelection.value, {}, { p.model.resetSession() }, {}, {}, mutableStateOf(true))
                    }
                }
                onNodeWithText("Reset HMRC Authority").performClick()
            }
            p.await(p.model.clientSelection) { it?.isAuthorised == false }
            val settingsOpen = mutableStateOf(false)
            runComposeUiTest {
                setContent {
                    if (settingsOpen.value) SettingsDialog(p.model) { settingsOpen.value = false }
                    else IdDialog(p.model.preferences.appFolder, {}, {}, onOpenSettings = { settingsOpen.value = true })
                }
                onNodeWithText("Version", substring = true).assertExists()
                onNodeWithText("Settings").performClick()
                onNodeWithText("Width").performTextReplacement("1000")
                onNodeWithText("Save").performClick()
            }
            p.await(p.model.preferences.appSettings) { it.windowParams?.width == 1000 }
            p.model.showError("Something failed")
            p.await(p.model.badgeCount) { it > 0 }
            runComposeUiTest {
                setContent { DisplayAlertMessages(p.model.alerts) { p.model.clearAlerts() } }
                onNodeWithText("Something failed").assertExists()
                onNodeWithText("Error").assertExists()
            }
            p.model.clearAlerts()
            assertTrue(p.model.alerts.isEmpty())
        }

    @Test
    fun `each change to a watched file triggers a reload`(): Unit = ProgramFixture().use { p ->
        p.signIn()
        p.account()
        val file = p.dir.resolve("data.csv")
        file.writeText("VAT_BOX1,10\n")
        p.model.preferences.setFiles(listOf(FilePair(file.toString())))
        var read = p.await(p.model.businessDataStore) { it != null }
        for (box in listOf(20, 30)) {
            file.writeText("VAT_BOX1,$box\n")
            val before = read
            read = p.await(p.model.businessDataStore, 15.seconds) { it != null && it !== before }
        }
        // A second file added to the list: the first stays watched.
        val second = p.dir.resolve("income.csv")
        second.writeText("VAT_BOX4,5\n")
        p.model.preferences.setFiles(listOf(FilePair(file.toString()), FilePair(second.toString())))
        val both = p.await(p.model.businessDataStore) { it != null && it !== read }
        assertEquals(setOf(file.toString(), second.toString()), p.model.watchedFiles.toSet())
        file.writeText("VAT_BOX1,40\n")
        p.await(p.model.businessDataStore, 15.seconds) { it != null && it !== both }
    }

    private val Int.seconds get() = kotlin.time.Duration.parse("${this}s")
}
