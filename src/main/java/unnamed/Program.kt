/*
 * Joins the program's parts at start-up and makes the key that the stored secrets are encrypted
 * under. createProgram sets up the accounts first, then builds the API client and the session.
 * These two need each other: the client's token callback refers to a session variable that is set
 * right after the client exists. The loader and the view model are built from these same parts.
 */
package unnamed

import java.security.SecureRandom
import java.util.Base64
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder

/** The program's classes as main() joins them. */
class Program(
    val accounts: AccountManager,
    val api: BusinessDetailsClient,
    val loader: VatFileLoader,
    val session: SessionManager,
    val model: ForeignPropertyViewModel,
)

/**
 * Builds the program: the accounts of the application id, the API client (its tokens go to the
 * session), the spreadsheet loader, the session and the app model. The key that the stored secrets
 * are encrypted under is made on the first start and kept in the settings folder.
 */
fun createProgram(appId: String = ApplicationSettings.appName): Program {
    /**
     * Accounts are initialised for the app id before anything else takes them.
     */
    val accounts = AccountManager().apply { initialize(appId) }
    val config = AppConfig(programKey())
    /**
     * lateinit breaks the circle between the client and the session. The token callback must not
     * run before the assignment below, or it throws.
     */
    lateinit var session: SessionManager
    val api = BusinessDetailsClient(accounts, DeviceInfo(), config) { name, refresh, access -> session.saveTokens(name, refresh, access) }
    session = SessionManager(accounts, api)
    val loader = VatFileLoader(DataStructCatalog, accounts, config)
    return Program(accounts, api, loader, session, ForeignPropertyViewModel(accounts, api, loader, session))
}

/**
 * Writes the key once and reads it back every time. For example, 16 random bytes give 24 URL-safe
 * Base64 characters, two of them padding.
 */
private fun programKey(): String {
    val file = appSettingsFolder().resolve("program.key")
    if (!file.exists()) {
        file.writeText(Base64.getUrlEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }))
    }
    // trim drops any whitespace added if the file is edited by hand.
    return file.readText().trim()
}
