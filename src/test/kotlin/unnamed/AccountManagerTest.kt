/*
 * Tests that AccountManager saves accounts and agent clients to disk, lists them, loads them back,
 * switches between the test and live account lists, and deletes them. Every test points the
 * settings folder at a fresh temporary directory. Each check then builds a new manager to prove
 * the data came from disk and not from memory. Work runs on the Main dispatcher, because the
 * manager's flows are read straight after each call.
 */
package unnamed

import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.io.path.createDirectories
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings

/**
 * All files land under dir/test, because the temporary directory is the settings folder and "test"
 * is the id given to initialize.
 */
class AccountManagerTest {
    @TempDir
    lateinit var dir: Path
    private val id = "test"
    private val folder get() = dir.resolve(id)
    /**
     * This is a 16-byte key holding the byte values 0 to 15, encoded as URL-safe Base64. The
     * encrypted cases use it.
     */
    private val key = Base64.getUrlEncoder().encodeToString(ByteArray(16) { it.toByte() })

    @BeforeEach
    fun pointSettingsAtTempDir() {
        // The property is set before every test, so no manager built in a test writes outside that
        // test's temporary directory.
        System.setProperty(ApplicationSettings.FOLDER_PROPERTY, dir.toString())
    }

    /** AccountManager is driven from the UI thread, where its Main.immediate work runs at once. */
    private fun onMain(block: suspend () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    /**
     * Each call builds a new manager that reads from disk, so a second call shows what the first
     * one saved.
     */
    private fun manager(key: String = "") = AccountManager().apply { initialize(id, key) }

    /**
     * Names are sorted, so the checks do not depend on the order in which folders are listed.
     */
    private fun names(m: AccountManager) = m.accounts.value.map { it.name }.sorted()

    @Test
    fun `individual and agent accounts are saved, listed and loaded back, plain and encrypted`() {
        savedListedAndLoaded(encrypted = false)
        // Clearing the id folder lets the encrypted run start from an empty account list.
        dir.resolve(id).toFile().deleteRecursively()
        savedListedAndLoaded(encrypted = true)
    }

    private fun savedListedAndLoaded(encrypted: Boolean) = onMain {
        val k = if (encrypted) key else ""
        val m = manager(k)
        m.saveAccount(AccountSettings("Jane Smith", nino = "AA123456A"))
        m.saveAccount(AccountSettings("Smith & Co", agent = AgentSettings("XARN1234567")))

        // Folder names replace each space and ampersand with an underscore. For example, "Jane
        // Smith" becomes Jane_Smith and "Smith & Co" becomes Smith___Co. The file extension is
        // .dat when keyed and .json when plain.
        val file = folder.resolve("Jane_Smith").resolve(if (encrypted) "AccountSettings.dat" else "AccountSettings.json")
        assertTrue(file.exists())
        // The national insurance number can be read in the plain file but not in the encrypted
        // one.
        assertEquals(!encrypted, String(file.readBytes()).contains("AA123456A"))
        assertTrue(folder.resolve("Smith___Co").exists())

        val loaded = manager(k).accounts.value.sortedBy { it.name }
        assertEquals(m.accounts.value.sortedBy { it.name }, loaded)
        // After sorting by name, "Jane Smith" comes before "Smith & Co", so index 1 is the agent
        // account.
        assertEquals("XARN1234567", loaded[1].agent?.asn)
        // The loaded account's activeTaxYear is expected to be the current tax year.
        assertEquals(DateFormatter.currentTaxYear(), loaded[0].activeTaxYear)
        // Without the key the encrypted file does not open.
        if (encrypted) assertEquals(emptyList(), names(manager()))
    }

    @Test
    fun `plain accounts are rewritten encrypted once a key is given`() = onMain {
        manager().saveAccount(AccountSettings("Jane Smith", nino = "AA123456A"))
        // The first keyed load still lists the plain account and writes it out again as .dat.
        assertEquals(listOf("Jane Smith"), names(manager(key)))
        assertTrue(folder.resolve("Jane_Smith/AccountSettings.dat").exists())
        // A second keyed load finds the account from the .dat file alone, and the .json file is
        // gone.
        assertEquals(listOf("Jane Smith"), names(manager(key)))
        assertFalse(folder.resolve("Jane_Smith/AccountSettings.json").exists())
    }

    @Test
    fun `test mode keeps test accounts apart and live mode restores the live list`() = onMain {
        // Account folders found before the TestAccounts folder exists are moved into it once.
        folder.resolve("Old").createDirectories().resolve("AccountSettings.json").writeText("""{"name":"Old"}""")
        val m = manager()
        assertEquals(emptyList(), names(m))
        m.saveAccount(AccountSettings("Live", nino = "AA123456A"))

        // Switching to test mode lists only the test folder, which holds the moved Old account but
        // not Live.
        m.setTestMode(true, id)
        assertTrue(m.isTestMode())
        assertEquals(listOf("Old"), names(m))
        m.saveAccount(AccountSettings("Test", nino = "AB123456C"))
        assertTrue(folder.resolve("TestAccounts/Test/AccountSettings.json").exists())
        // A new manager also starts in test mode, so the mode is stored and survives a reload.
        assertEquals(listOf("Old", "Test"), names(manager()))

        m.setTestMode(false, id)
        assertEquals(listOf("Live"), names(m))
        assertEquals(listOf("Live"), names(manager()))
    }

    @Test
    fun `an agent's client is added, selected and updated, then the account is deleted`() = onMain {
        val m = manager()
        val agent = AccountSettings("Smith & Co", agent = AgentSettings("XARN1234567"))
        m.saveAccount(agent)
        m.selectAccount("Smith & Co")
        val client = ClientSettings("Bob Jones", nino = "AB123456C")
        m.upsertClient(agent, client)
        // A client is stored in a folder inside its agent's account folder.
        assertTrue(folder.resolve("Smith___Co/Bob_Jones/ClientSettings.json").exists())

        val reloaded = manager()
        assertEquals(listOf(client.copy(activeTaxYear = DateFormatter.currentTaxYear())), reloaded.clients.value)
        // The selection is a flow, so the test waits up to 5000 ms for the first non-null value.
        // withTimeout throws if no such value arrives.
        withTimeout(5000) { reloaded.selection.first { it != null } }
        reloaded.setAgentClient("Bob Jones")
        val selection = withTimeout(5000) { reloaded.selection.first { it?.client != null } }!!
        // The label joins the account name and the client name with " / ".
        assertEquals("Smith & Co / Bob Jones", selection.label)

        // Selecting the account that is already selected keeps its clients.
        reloaded.selectAccount("Smith & Co")
        assertEquals(listOf("Bob Jones"), reloaded.clients.value?.map { it.name })

        reloaded.updateClient(client.copy(vrn = "123456789"))
        assertEquals(listOf("123456789"), reloaded.clients.value?.map { it.vrn })
        // A new manager sees the new VRN, so updateClient wrote it to disk.
        assertEquals(listOf("123456789"), manager().clients.value?.map { it.vrn })

        reloaded.deleteAccount("Smith & Co")
        assertFalse(folder.resolve("Smith___Co").exists())
        assertEquals(emptyList(), names(manager()))
        // Deleting the selected account also clears the stored active account name.
        assertEquals("", reloaded.appSettings.value.activeAccountName)
    }
}
