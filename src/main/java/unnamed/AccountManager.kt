/*
 * Keeps the program's settings: app-wide settings in AppSettings.json, and one folder per account
 * holding its settings plus a subfolder per agent client. When a key is set, account and client
 * settings are written to encrypted .dat files, and any older plain .json copies are converted to
 * .dat when they are read. initialize must run first: it sets appFolder and the key, loads the
 * settings, fills the account and client lists and loads the active account's clients. The public
 * StateFlows (selection, files, nino, taxYear) are built from these stored values. Every setter
 * updates the in-memory flow at once and writes to disk in a coroutine on scope.
 */
package unnamed

import java.util.Base64
import kotlin.io.path.*
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.FinalReturnConfig

/**
 * The settings are read from disk synchronously, while every write is launched on the main
 * dispatcher, so a write can finish after the flow it belongs to has already changed.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalUuidApi::class, ExperimentalTime::class, ExperimentalPathApi::class)
class AccountManager {
    /**
     * Set by initialize as "<ApplicationSettings.appName>=<id>". Reading this, or appFolder,
     * before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var appId: String
    lateinit var appFolder: Path

    /**
     * An empty key means settings are stored as plain JSON; once a key is set, the .dat files are
     * used instead.
     */
    private var key: ByteArray = byteArrayOf()
    /**
     * Main.immediate runs a launched block straight away if the caller is already on the main
     * thread. SupervisorJob keeps one failed write from cancelling the other coroutines on this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    // ------------------------------- JSON configuration ---------------------------------------
    private val json = Json { configureJson(this) }

    // ------------------------- Store available account settings -------------------------------
    private val _accounts = MutableStateFlow<List<AccountSettings>>(emptyList())
    val accounts: StateFlow<List<AccountSettings>> = _accounts.asStateFlow()

    // ------------------ Store clients of the selected agent account ---------------------------
    private val _clients = MutableStateFlow<List<ClientSettings>?>(null)
    val clients: StateFlow<List<ClientSettings>?> = _clients.asStateFlow()

    // --------------------------- Store application global settings -----------------------------
    private val _appSettings = MutableStateFlow(AppSettings())
    val appSettings: StateFlow<AppSettings> = _appSettings.asStateFlow()

    // ----------- Surface the currently selected account (and agent client if relevant) ---------
    private val busy = MutableStateFlow(false)
    /**
     * Each new busy value cancels the previous CombinedSettingsFlow transform before the next one
     * starts. SharingStarted.Eagerly keeps the flow active from construction, and its value is
     * null until the transform emits.
     */
    val selection: StateFlow<ActiveAccount?> =
        busy.transformLatest(CombinedSettingsFlow(this))
            .stateIn(scope, SharingStarted.Eagerly, null)

    // ------------------ Surface CSV file definitions for the selected account -----------------
    val files: StateFlow<List<FilePair>> =
        FilePairListFlow(selection.filterNotNull())
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // --------------------------------- Account NI number  -----------------------------------

    val nino: StateFlow<String> =
        NinoFlow(selection)
            .stateIn(scope, SharingStarted.Eagerly, "")

    // ------------------ Surface tax year for the selected account/client -------------------

    val taxYear: StateFlow<String> =
        TaxYearFlow(selection.filterNotNull())
            .stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Has no replay, so any event emitted while nothing is collecting is not kept.
     */
    private val _event = MutableSharedFlow<ActivityItem>()
    val events: SharedFlow<ActivityItem> = _event.asSharedFlow()

    /**
     * Unknown JSON keys are skipped, and with coerceInputValues a null or unknown value for a
     * field that is not nullable falls back to that field's default. Files written by older or
     * newer builds therefore still decode.
     */
    private fun configureJson(builder: JsonBuilder) {
        // ------------------------ Configure the JSON encoder/decoder ---------------------------
        builder.prettyPrint = true
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.coerceInputValues = true
    }

    fun setBusy(isBusy: Boolean) {
        busy.value = isBusy
    }

    companion object {
        /**
         * Held in the companion object, so its value is shared by every AccountManager. Only
         * initialize changes it, setting it to the opposite of isTestMode.
         */
        private var liveMode = true
        private var verbose = false

        fun isLiveMode(): Boolean {
            return liveMode
        }

        fun isVerbose(): Boolean {
            return verbose
        }
    }


    // Whether the API is in test mode
    fun isTestMode(): Boolean {
        return appSettings.value.isTestMode
    }

    fun getDeviceUuid(): String {
        return appSettings.value.deviceUUID
    }

    fun getWindowQuery(): String {
        val windowParams = appSettings.value.windowParams
        // If windowParams is null, this gives "width=800&height=600".
        val w = windowParams?.width ?: 800
        val h = windowParams?.height ?: 600
        return "width=$w&height=$h"
    }

    /**
     * If keyBase64 is blank, the key keeps its current value. A call without a key, such as the
     * one from setTestMode, therefore reuses the key set earlier.
     */
    fun initialize(id: String, keyBase64: String = "") {
        if (keyBase64.isNotBlank()) {
            // Uses the URL-safe Base64 alphabet ('-' and '_'), not the standard one.
            key = Base64.getUrlDecoder().decode(keyBase64)
        }
        appId = "${ApplicationSettings.appName}=$id"
        appFolder = appSettingsFolder(id)
        val settings = loadAppSettings(appFolder)
        liveMode = !settings.isTestMode
        _appSettings.value = settings

        // in memory list of account settings
        val list = mutableListOf<AccountSettings>()

        // -------------- Separate the test accounts into their own directory ------------------
        val testFolder = appFolder.resolve("TestAccounts")
        // The accounts folder is chosen by the just-loaded test-mode flag. In live mode the
        // accounts are the direct subfolders of appFolder, and TestAccounts is skipped below
        // because it has no AccountSettings file.
        val accountsFolder = if (isTestMode()) testFolder else appFolder

        // Runs only while TestAccounts does not exist. Every folder already in appFolder is moved
        // into it, so a live-mode start that does this leaves no live accounts at first.
        if (!testFolder.exists()) {
            // migrate existing accounts into the test accounts folder
            val folders = appFolder.listDirectoryEntries().filter { it.isDirectory() }
            testFolder.createDirectory()
            folders.forEach { accountFolder ->
                accountFolder.moveTo(
                    testFolder.resolve(accountFolder.name),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            }
        }

        // read all account settings
        val folders = accountsFolder.listDirectoryEntries().filter { it.isDirectory() }
        for (folder in folders) {
            val datFile = folder.resolve("AccountSettings.dat")
            val jsonFile = folder.resolve("AccountSettings.json")
            // Prefers the encrypted file. Once it reads, any leftover JSON copy is deleted. If it
            // does not read, the JSON is loaded and re-encrypted as .dat, but only when a key is
            // set.
            val account: AccountSettings? = EncryptedCborStore.read(
                datFile, AccountSettings.serializer(), key
            )?.also {
                jsonFile.deleteIfExists()
            } ?: loadAccountSettings(jsonFile)?.also {
                if (key.isNotEmpty()) EncryptedCborStore.write(datFile, it, AccountSettings.serializer(), key)
            }
            if (account != null) {
                list.add(account)
            }
        }
        // Folders whose settings cannot be read are left out, so this list can be shorter than the
        // number of folders.
        _accounts.value = list

        val name = settings.activeAccountName
        if (name.isNotBlank()) {
            val found = list.find { it.name == name }
            if (found != null) {
                if (found.agent != null) {
                    // read all the agent clients for the selected agent account
                    loadClients(found)
                } else {
                    // if not an agent then set clients to empty so we can distinguish from null
                    _clients.value = emptyList()
                }
            } else {
                Log.w { "No account settings found for $name" }
                // The saved active name matches no account, so it is reset to blank.
                // selectAccount("") resolves to an empty name.
                selectAccount("")
            }
        }
    }

    /**
     * Both the write and the flow update run later on scope. Callers that need the new value at
     * once, like selectAccount, also set _appSettings themselves.
     */
    fun saveAppSettings(settings: AppSettings) {
        scope.launch {
            val file = appFolder.resolve("AppSettings.json")
            val newContent = json.encodeToString(settings)
            writeFileAtomically(file, newContent)
            _appSettings.value = settings
        }
    }

    /**
     * Looks in appSettingsFolder() called without an id and picks the subfolder with the newest
     * modification time. It returns that folder's stored refresh token, or null if there are no
     * subfolders.
     */
    fun getLatestRefreshToken(): String? {
        return appSettingsFolder().listDirectoryEntries()
            .filter { it.isDirectory() }
            .maxByOrNull { it.getLastModifiedTime() }
            ?.let {
                loadAppSettings(it).encAppRefreshToken
            }
    }

    /**
     * Any character other than letters, digits, '.', '_' or '-' becomes '_', so "Jo Smith/2" gives
     * "Jo_Smith_2". The folder depends on the current test mode, so the same name maps to a
     * different folder in each mode.
     */
    private fun getAccountFolder(name: String): Path {
        val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return if (isTestMode()) {
            appFolder.resolve("TestAccounts").resolve(safeName)
        } else {
            appFolder.resolve(safeName)
        }
    }

    /**
     * Used as the folder of a client inside its account's folder, named from the sanitised client
     * name.
     */
    private fun getAccountFile(account: AccountSettings, fileName: String): Path {
        val folder = getAccountFolder(account.name)
        return folder.resolve(fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_"))
    }

    fun saveAccount(account: AccountSettings) {
        // A blank name only emits an error event; neither the list nor the disk is changed.
        if (account.name.isBlank()) {
            scope.launch {
                ActivityItem.emitError(_event, "Account name cannot be blank")
            }
            return
        }
        // lastUsedDays counts whole days since the epoch and is updated only when a nino is set.
        // For example, 1,728,000,000,000 ms is 20000 days.
        val saved = account.copy(
            activeTaxYear = if (account.activeTaxYear.isBlank())
                DateFormatter.currentTaxYear() else account.activeTaxYear,
            lastUsedDays = if (account.nino.isNotBlank())
                (Clock.System.now().toEpochMilliseconds().toDuration(DurationUnit.MILLISECONDS).inWholeDays.toInt())
            else account.lastUsedDays
        )
        // Replaces any account with the same name and appends the saved one to the end, with no
        // sorting.
        val list = (_accounts.value.filter { it.name != saved.name } + saved)
        _accounts.value = list

        scope.launch {
            val folder = getAccountFolder(saved.name)
            // Writes only one format. With a key, only the .dat file is updated, and any .json
            // file beside it is left untouched.
            if (key.isNotEmpty()) {
                val datFile = folder.resolve("AccountSettings.dat")
                EncryptedCborStore.write(datFile, saved, AccountSettings.serializer(), key)
            } else {
                val jsonFile = folder.resolve("AccountSettings.json")
                val newContent = json.encodeToString(saved)
                writeFileAtomically(jsonFile, newContent)
            }
        }
    }

    fun saveClientFromSelection(client: ClientSettings, selection: ActiveAccount) {
        // Ignored unless the selection is an agent account.
        if (!selection.isAgent) return
        val account = selection.account
        upsertClient(account, client)
    }

    /** The client's settings as the agent's invitation keeps them (saveClientFromSelection). */
    fun saveSettings(client: ClientSettings, selection: ActiveAccount) = saveClientFromSelection(client, selection)

    /**
     * Used both to add a new client and to update an existing one. Clients are matched by name, so
     * renaming a client adds a second entry and does not replace the old one.
     */
    fun upsertClient(account: AccountSettings, client: ClientSettings) {
        if (client.name.isBlank()) {
            scope.launch { ActivityItem.emitError(_event, "Client name cannot be blank") }
            return
        }
        // A blank tax year defaults to the current one, as for accounts.
        val saved = client.copy(activeTaxYear = client.activeTaxYear.ifBlank { DateFormatter.currentTaxYear() })
        // A null list (clients not loaded yet) is treated as empty. The result is always sorted
        // with ClientNameComparator.
        _clients.update { current ->
            val list = (current ?: emptyList()).filter { it.name != saved.name }
            val newList = list + saved
            newList.sortedWith(ClientNameComparator())
        }
        scope.launch {
            // The client's folder is inside the account folder:
            // getAccountFolder(account)/sanitised client name.
            val folder = getAccountFile(account, saved.name)
            if (key.isNotEmpty()) {
                val datFile = folder.resolve("ClientSettings.dat")
                EncryptedCborStore.write(datFile, saved, ClientSettings.serializer(), key)
            } else {
                val jsonFile = folder.resolve("ClientSettings.json")
                val newContent = json.encodeToString(saved)
                writeFileAtomically(jsonFile, newContent)
            }
        }
    }

    // What ClientRemover works on.
    internal fun getEventSink() = _event
    internal fun getClientsState() = _clients
    internal fun clientFolderOf(account: AccountSettings, name: String) = getAccountFile(account, name)

    /**
     * Removal is handed over to ClientRemover, which runs inside the coroutine started here.
     */
    private fun removeClient(account: AccountSettings, client: ClientSettings) {
        scope.launch {
            ClientRemover(client, this@AccountManager, account).runWith(this)
        }
    }

    /**
     * Does nothing when there is no selection. The list goes to the selected client if there is
     * one, otherwise to the account.
     */
    fun setFiles(list: List<FilePair>) {
        val current = selection.value ?: return
        val client = current.client
        if (client != null) {
            val updatedClient = client.copy(files = list)
            upsertClient(current.account, updatedClient)
        } else {
            val updatedAccount = current.account.copy(files = list)
            saveAccount(updatedAccount)
        }
    }

    /**
     * A null selection is ignored without logging.
     */
    fun setTaxYear(taxYear: String) {
        val ref = selection.value
        if (ref != null) {
            if (ref.client != null) {
                val updatedClient = ref.client.copy(activeTaxYear = taxYear)
                upsertClient(ref.account, updatedClient)
            } else {
                val updatedAccount = ref.account.copy(activeTaxYear = taxYear)
                saveAccount(updatedAccount)
            }
            Log.i { "Changed active tax year to $taxYear for ${ref.label}" }
        }
    }

    fun setFinalReturnConfig(config: FinalReturnConfig) {
        val ref = selection.value ?: return
        if (ref.client != null) {
            val client = ref.client
            // The config is keyed by the client's active tax year, so it replaces any earlier
            // config for that year and leaves configs for other years in place.
            val year = client.activeTaxYear
            val updated = client.copy(
                finalReturnConfigs = (client.finalReturnConfigs ?: emptyMap())
                    .plus(year to config)
            )
            upsertClient(ref.account, updated)
        } else {
            val account = ref.account
            val year = account.activeTaxYear
            val updated = account.copy(
                finalReturnConfigs = (account.finalReturnConfigs ?: emptyMap())
                    .plus(year to config)
            )
            saveAccount(updated)
        }
        Log.i { "Updated Final return config for ${ref.label}" }
    }

    fun addFile(file: FilePair) {
        val current = selection.value ?: return
        // Replaces any entry with the same fileName and appends the new one at the end.
        setFiles(current.files.filter { it.fileName != file.fileName } + file)
    }

    /** The data files dialog's list, each listed file keeping what the account already holds for it (its password). */
    fun importFiles(list: List<FilePair>) {
        // Files that are not in the list are dropped, and each file that is in the list keeps the
        // entry the selection already holds under the same fileName.
        val current = selection.value ?: return
        setFiles(list.map { file -> current.files.firstOrNull { it.fileName == file.fileName } ?: file })
    }

    /**
     * Removes every entry whose fileName matches; an unknown name leaves the list unchanged.
     */
    fun removeFile(name: String) {
        val ref = selection.value ?: return
        setFiles(ref.files.filter { it.fileName != name })
    }

    /**
     * A name that matches no account is treated as "", which clears the selection.
     */
    fun selectAccount(name: String) {
        val selected = accounts.value.firstOrNull { it.name == name }
        val n = selected?.name ?: ""

        // Choosing the account that is already active does nothing, so its clients are not
        // reloaded.
        if (n != appSettings.value.activeAccountName) {
            // clear previous agent clients
            _clients.value = null
            val newSettings = appSettings.value.copy(activeAccountName = n)
            saveAppSettings(newSettings)
            // Set here as well because saveAppSettings updates the flow only when its coroutine
            // runs.
            _appSettings.value = newSettings

            if (selected?.agent != null) {
                // read all the agent clients for the selected agent account
                loadClients(selected)
            } else {
                // if not an agent then set clients to empty so we can distinguish from null
                _clients.value = emptyList()
            }
        }
    }

    /**
     * Clears the active account, saves the settings, then rebuilds everything from disk for the
     * other mode.
     */
    fun setTestMode(testMode: Boolean, id: String) {
        if (testMode != appSettings.value.isTestMode) {
            val updated =
                appSettings.value.copy(
                    activeAccountName = "",
                    isTestMode = testMode
                )
            saveAppSettings(updated)
            // initialize reads AppSettings.json straight away, while the save above is still
            // queued on scope.
            initialize(id)
        }
    }

    fun updateClient(client: ClientSettings) {
        val sel = selection.value ?: return
        upsertClient(sel.account, client)
    }

    /**
     * Works only for agent accounts. A blank name clears the chosen client, and a name that is not
     * in the loaded clients returns without saving anything.
     */
    fun setAgentClient(clientName: String) {
        val sel = selection.value ?: return
        val account = sel.account
        val agent = account.agent ?: return

        // Validate client exists if client name not blank
        val updatedAgent = if (clientName.isBlank()) {
            agent.copy(clientName = "")
        } else {
            // A null client list counts as "not found".
            val exists = clients.value?.any { it.name == clientName } ?: false
            if (exists) agent.copy(clientName = clientName) else null
        } ?: return
        saveAccount(account.copy(agent = updatedAgent))
    }

    /**
     * Nothing happens if the name is blank or matches no account. Otherwise the account is removed
     * from the list before its folder is deleted, so a failed delete still leaves it out of the
     * list.
     */
    fun deleteAccount(name: String) {
        if (name.isBlank()) return
        val current = accounts.value
        val newList = current.filterNot { it.name == name }
        if (newList.size == current.size) return
        _accounts.value = newList
        try {
            getAccountFolder(name).deleteRecursively()
            // Clears the active account only when the deleted one was active.
            if (name == appSettings.value.activeAccountName) {
                saveAppSettings(appSettings.value.copy(activeAccountName = ""))
            }
        } catch (e: Throwable) {
            val msg = "Error deleting account: $e"
            scope.launch { ActivityItem.emitError(_event, msg) }
        }
    }

    // List all active clients of agent accounts from their encrypted settings files
    fun listAgentClients(): List<ClientSettings> {
        // Reads only the encrypted ClientSettings.dat of each client folder. It keeps clients that
        // have a nino and a positive lastUsedDays.
        return accounts.value
            .filter { it.agent != null }
            .flatMap { account ->
                val folder = getAccountFolder(account.name)
                folder.listDirectoryEntries()
                    .filter { it.isDirectory() }
                    .mapNotNull { clientFolder ->
                        val datFile = clientFolder.resolve("ClientSettings.dat")
                        EncryptedCborStore.read(
                            datFile, ClientSettings.serializer(), key
                        )?.takeIf {
                            it.nino.isNotBlank() && it.lastUsedDays > 0
                        }
                    }
            }
    }

    /**
     * Returns the decoded settings. If the device UUID is blank, it fills in a random UUID and
     * saves it. A missing or unreadable file gives fresh defaults with a new random UUID.
     */
    private fun loadAppSettings(folder: Path): AppSettings {
        val jsonFile = folder.resolve("AppSettings.json")
        try {
            if (jsonFile.exists()) {
                val content = jsonFile.readText()
                // A decoding failure becomes null here, so it reaches the fallback below without
                // logging an error.
                runCatching { json.decodeFromString<AppSettings>(content) }.getOrNull()
                    ?.let {
                        Log.i { "Loaded App settings file: $jsonFile" }
                        // This return, and the ones in the two loaders below, leave the whole
                        // function from inside the inline lambda.
                        if (it.deviceUUID.isNotBlank()) return it
                        Log.w { ">>> App settings file UUID is blank, generating new UUID: ${it.deviceUUID} <<<" }
                        val updated = it.copy(deviceUUID = Uuid.random().toString())
                        saveAppSettings(updated)
                        return updated
                    }
            }
        } catch (e: Exception) {
            Log.e { "Error loading App settings file: $e" }
        }

        Log.w { "Failed to load App settings file: $jsonFile" }
        // The fresh settings are returned without being saved.
        return AppSettings(deviceUUID = Uuid.random().toString())
    }

    // parse and deserialize an account settings file
    private fun loadAccountSettings(jsonFile: Path): AccountSettings? {
        // Returns null if the file is missing, cannot be read or fails to decode. A blank active
        // tax year is filled in with the current one, but the file is not rewritten.
        try {
            if (jsonFile.exists()) {
                val content = jsonFile.readText()
                runCatching { json.decodeFromString<AccountSettings>(content) }
                    .onFailure { e ->
                        Log.e { "Failed to load settings for $jsonFile: ${e.message}" }
                    }
                    .onSuccess { settings ->
                        Log.i { "Loaded account settings file: ${jsonFile.absolutePathString()}" }
                        val updated =
                            if (settings.activeTaxYear.isEmpty())
                                settings.copy(activeTaxYear = DateFormatter.currentTaxYear())
                            else settings
                        return updated
                    }
            }
        } catch (e: Exception) {
            Log.e { "Error loading account settings file: $e" }
        }

        return null
    }

    /**
     * Every subfolder of the account folder is treated as a client. Folders whose settings cannot
     * be read are skipped.
     */
    private fun loadClients(account: AccountSettings) {
        val accountFolder = getAccountFolder(account.name)
        val clientsList = mutableListOf<ClientSettings>()
        val clientFolders = accountFolder.listDirectoryEntries().filter { it.isDirectory() }
        clientFolders.forEach { clientFolder ->
            val datFile = clientFolder.resolve("ClientSettings.dat")
            val jsonFile = clientFolder.resolve("ClientSettings.json")
            // With a key, the .dat file is preferred. If there is none, the JSON is encrypted into
            // .dat and then deleted, so the conversion happens once.
            val client: ClientSettings? = if (key.isNotEmpty()) {
                EncryptedCborStore.read(
                    datFile, ClientSettings.serializer(), key
                ) ?: loadClientSettings(jsonFile)?.also {
                    EncryptedCborStore.write(
                        datFile, it, ClientSettings.serializer(), key
                    )
                    jsonFile.deleteIfExists()
                }
            } else {
                // Without a key, any .dat file is ignored.
                loadClientSettings(jsonFile)
            }
            if (client != null) {
                clientsList.add(client)
            }
        }
        // Replaces the list wholesale with the unsorted read order; upsertClient sorts only on its
        // own updates.
        _clients.value = clientsList
    }

    // parse and deserialize a client settings file
    private fun loadClientSettings(jsonFile: Path): ClientSettings? {
        // Same rules as loadAccountSettings: null on any failure, and a blank tax year gets the
        // current one.
        try {
            if (jsonFile.exists()) {
                val content = jsonFile.readText()
                runCatching { json.decodeFromString<ClientSettings>(content) }
                    .onFailure { e ->
                        Log.e { "Failed to load settings for $jsonFile: ${e.message}" }
                    }
                    .onSuccess { settings ->
                        Log.i { "Loaded client settings file: ${jsonFile.absolutePathString()}" }
                        val updated =
                            if (settings.activeTaxYear.isEmpty())
                                settings.copy(activeTaxYear = DateFormatter.currentTaxYear())
                            else settings
                        return updated
                    }
            }
        } catch (e: Exception) {
            Log.e { "Error loading client settings file: $e" }
        }
        return null
    }

    /**
     * For AccountSettings.json, the new content goes to AccountSettings.new, and the old file is
     * kept as AccountSettings.bak.
     */
    private fun writeFileAtomically(file: Path, content: String) {
        val baseName = file.nameWithoutExtension
        val tempPath = file.parent.resolve("$baseName.new")
        val backupPath = file.parent.resolve("$baseName.bak")
        tempPath.createParentDirectories()
        // The new content is written in full before the old file is touched. A failed write
        // therefore leaves the current file as it was.
        tempPath.writeText(content)
        // Each move uses ATOMIC_MOVE and throws if the file system cannot move atomically.
        if (file.exists()) file.moveTo(
            backupPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
        )
        // Between the two moves the target file briefly does not exist, but the .bak and .new
        // files hold both versions during that gap.
        tempPath.moveTo(file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
