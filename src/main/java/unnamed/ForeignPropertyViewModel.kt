/*
 * Holds the screen state of a desktop income tax and VAT program as StateFlows, and the actions
 * its screens call. Almost every read starts from clientSelection, which joins the selected
 * account with the session's authority and licence; reading() turns an account plus refresh
 * triggers into a flow that reads again through the API client, and the spreadsheet flows start
 * from businessDataStore. Actions run on the view model's scope: submit() and postVatReturn()
 * report progress on actionEvents or _submissionState and their outcome as alerts, then emit the
 * refresh flow that makes the matching reads run again. Properties are initialised top to bottom
 * and flows passed in as triggers are read at that point, so a trigger must be declared above the
 * flow that uses it; tabNames is lazy because it combines businessDataState, declared below it.
 */
package unnamed

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.SnapshotStateSet
import java.awt.image.BufferedImage
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.mapLatest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.finalreturn.Employment
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIds
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcitsabridge.data.finalreturn.HmrcHeldFinancialDetails
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel
import uk.co.norviria.pcitsabridge.data.finalreturn.StudentLoanBenefitsInKind
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.builtins.ListSerializer
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.source.DataStruct
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.BusinessData
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.FinalReturnConfig
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.KeyData
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SignupDetail
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TestUserRequest
import uk.co.norviria.pcitsabridge.data.VatAccountState
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn

/**
 * The app model: what the screens show, as state flows read from the tax authority's API (through
 * [api]), the user's spreadsheets (through [fileLoader]) and the accounts (through
 * [preferences], the account manager), and the actions that the screens call. Every flow follows
 * the selected account (and client); the refresh flows ask one part to be read again.
 *
 * Sections: one a job area, each marked; a section holds the members that its screens call.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class ForeignPropertyViewModel(
    val preferences: AccountManager,
    val api: BusinessDetailsClient,
    val fileLoader: VatFileLoader,
    val sessionManager: SessionManager,
    /** Watches the folders of the data source files. */
    val folderWatcher: FolderWatcher = FolderWatcher(),
    /** Analytics; the stand-in sends nothing. */
    val gaTracker: AnalyticsTracker = AnalyticsTracker(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Lets code outside the class reach a given view model's API client, its actionEvents flow and
     * its adjustableSummariesRefresh trigger; each accessor returns the very object the view model
     * holds.
     */
    companion object {
        fun getApi(viewModel: ForeignPropertyViewModel): BusinessDetailsClient = viewModel.api
        fun getActionEvents(viewModel: ForeignPropertyViewModel): MutableSharedFlow<SubmissionState> = viewModel.actionEvents
        fun getAdjustableSummariesRefresh(viewModel: ForeignPropertyViewModel): MutableSharedFlow<Unit> = viewModel.adjustableSummariesRefresh
    }

    // ── Session, accounts and home ──

    /** How far the business tabs have got with the account's data. */
    enum class LoadState { START_UP, WAITING_DETAILS, LOADING, LOADED, FAILED }

    /** A spreadsheet that could not give what a screen needs. */
    data class SourceDataError(val title: String, val message: String)

    /** The selected account, with the authority held for it and the user's licence. */
    val clientSelection: StateFlow<ActiveAccount?> =
        combine(preferences.selection, sessionManager.authorised, sessionManager.userSession) { selection, authorised, user ->
            selection?.copy(
                isAuthorised = selection.account.name in authorised,
                subscriptionStatus = user?.subscriptionStatus,
                hasValidPlan = user?.hasValidPlan ?: false,
            )
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Another name for clientSelection: the same StateFlow object, so the two always hold the same
     * value. In that flow isAuthorised is true only when the account's name is among the session's
     * authorised names, and hasValidPlan falls back to false while no user is signed in.
     */
    val activeAccount: StateFlow<ActiveAccount?> get() = clientSelection

    /** The signed-in user. */
    val userSession: StateFlow<UserSession?> get() = sessionManager.userSession

    /** The NI number that is worked on. */
    val activeNino: StateFlow<String> = clientSelection.map { it?.nino ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    /** The tax year that is worked on. */
    val activeTaxYear: StateFlow<String> = clientSelection.map { it?.taxYear() ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    /** The data source files of the account. */
    val filePairs: StateFlow<List<FilePair>> get() = preferences.files

    /**
     * The property filePairs already compiles to a JVM getter named getFilePairs, so this function
     * needs another JVM name to avoid a clash of signatures.
     */
    @JvmName("filePairsFlow")
    fun getFilePairs(): StateFlow<List<FilePair>> = filePairs

    /**
     * Renamed on the JVM for the same reason as the function above: the constructor property
     * preferences already compiles to a getter called getPreferences.
     */
    @JvmName("preferencesOf")
    fun getPreferences(): AccountManager = preferences

    /**
     * Besides marking work in progress, this flag is read by adjustmentsFor: while it is true
     * every business source adjustment prefill is an object holding only zeroAdjustments set to
     * true instead of the spreadsheet's figures.
     */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    /** Null clears the flag. */
    fun setBusyState(busy: Boolean?) {
        // The account manager is given the value just stored, read back from the flow, so a null
        // argument reaches it as false and the two never disagree.
        _isBusy.value = busy ?: false
        preferences.setBusy(_isBusy.value)
    }

    /** The messages for the user that wait to be read: the alerts. */
    val alerts: SnapshotStateSet<ActivityItem> = mutableStateSetOf()

    /**
     * Set to the size of alerts each time an alert is added, and back to zero by clearAlerts.
     */
    private val _badgeCount = MutableStateFlow(0)
    val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()

    /**
     * tryEmit never suspends, so post can be called from code that is not suspending; while 64
     * items wait unread by the collector in the collecting job, tryEmit returns false and the item
     * is not shown, though it has already been logged.
     */
    private val messages = MutableSharedFlow<ActivityItem>(extraBufferCapacity = 64)

    private fun post(item: ActivityItem) {
        // Every user message also goes to the log: errors at error level, everything else at info
        // level.
        if (item.severity == ActivityItem.Severity.ERROR) Log.e(item.message) else Log.i(item.message)
        messages.tryEmit(item)
    }

    /** Shows the alerts that wait. */
    fun viewAlerts() {
        // Only the shown flag changes; the alerts and the badge count stay until clearAlerts.
        _alertsShown.value = true
    }

    /**
     * Set by viewAlerts, reset by clearAlerts; nothing else changes it.
     */
    private val _alertsShown = MutableStateFlow(false)
    val alertsShown: StateFlow<Boolean> = _alertsShown.asStateFlow()

    /** Clears the alerts once read. */
    fun clearAlerts() {
        // The set, the badge count and the shown flag are reset together so the badge never counts
        // alerts that are no longer in the set.
        alerts.clear()
        _badgeCount.value = 0
        _alertsShown.value = false
    }

    /** An error for the user. */
    fun showError(message: String) = post(ActivityItem(message, ActivityItem.Severity.ERROR))
    /**
     * Other names for showError: each posts an alert of ERROR severity through post.
     */
    fun reportError(message: String) = showError(message)
    fun forwardError(message: String) = showError(message)

    /** Information for the user. */
    fun showMessage(message: String) = post(ActivityItem(message, ActivityItem.Severity.INFO))
    /**
     * Another name for showMessage: posts an alert of INFO severity.
     */
    fun logInfo(message: String) = showMessage(message)

    /**
     * resetSettings and resetSession clear the notice by setting it to an empty string.
     */
    private val _notice = MutableStateFlow("")
    /** A line of text shown above the tabs until cleared. */
    val notice: StateFlow<String> = _notice.asStateFlow()
    /**
     * updateText below is only another name for this setter.
     */
    fun setNotice(text: String) { _notice.value = text }
    fun updateText(text: String) = setNotice(text)

    /**
     * Holds one error at a time: a newer source error replaces the one shown, and
     * clearSourceDataError empties it. The prefill flows set it when a spreadsheet cannot give
     * their figures.
     */
    private val _sourceError = MutableStateFlow<SourceDataError?>(null)
    val sourceError: StateFlow<SourceDataError?> = _sourceError.asStateFlow()
    /**
     * Source errors are not posted as alerts; they are kept only here until cleared.
     */
    fun showSourceError(title: String, message: String) { _sourceError.value = SourceDataError(title, message) }
    fun clearSourceDataError() { _sourceError.value = null }

    /** Sends page images to the platform's print dialog; a failure is shown as an error. */
    fun printPages(pages: List<BufferedImage>) {
        // The lambda receives the print failure; describeError turns it into text, which is posted
        // as an error alert instead of being thrown to the caller.
        PrintHelper.printImages(pages) { showError(PrintHelper.describeError(it)) }
    }

    /** Is the program pointed at the tax authority's test service. */
    fun isTestMode(): Boolean = preferences.isTestMode()

    /**
     * The property's getter would compile to isTestMode(), the same JVM signature as the function
     * above, so it is renamed to testMode on the JVM.
     */
    @get:JvmName("testMode")
    val isTestMode: Boolean get() = isTestMode()

    /** Test mode lets a return be prepared before its period has started. */
    fun isDemoMode(): Boolean = isTestMode()

    /**
     * What the authority holds no figures for yet (an open obligation, a first annual submission)
     * can be prepared once the spreadsheets are loaded.
     */
    fun canOverride(): Boolean = businessDataStore.value != null

    // The tabs: Home, the account's businesses, Income Tax, VAT, Agent, Test Settings.
    private val _activeTab = MutableStateFlow("Home")
    /** The selected tab. */
    val activeTab: StateFlow<String> = _activeTab.asStateFlow()
    /**
     * The tab is a plain name as built by tabNames; tabBusiness maps it, with niReturnsState, to
     * the business that businessSummary gives.
     */
    fun setActiveTab(tab: String) { _activeTab.value = tab }
    /**
     * Another name for setActiveTab.
     */
    fun updateScreenStatus(tab: String) = setActiveTab(tab)

    /** Home's "Log Out": the user's session ends and the sign-in screen shows. */
    fun logOut() = sessionManager.close()

    /** Home's tax year menu: the tax year that is worked on. */
    fun setTaxYear(taxYear: String) = preferences.setTaxYear(taxYear)

    /** Home's "Logout Agent Client": the agent account is worked on again. */
    fun logoutAgentClient() = preferences.setAgentClient("")

    /** Reads everything again for the account. */
    fun refresh() {
        // Only these four triggers are emitted, in this order: the spreadsheets, the obligations
        // and business data, the VAT reads and the calculations. Business details, annual
        // submissions, summaries, losses, tax liability adjustments and the final return tabs have
        // their own triggers and are not emitted here.
        scope.launch {
            filesRefresh.emit(Unit)
            obligationsRefresh.emit(Unit)
            vatRefresh.emit(Unit)
            taxRefresh.emit(Unit)
        }
    }

    /** Leaves test mode's selections and status: back to Home, with no alerts or notice. */
    fun resetSettings() {
        // The tab is reset first, then the notice, then the alerts with their badge and shown
        // flag.
        setActiveTab("Home")
        setNotice("")
        clearAlerts()
    }

    /** Drops the authority held for the account and reads nothing more until it is given again. */
    fun resetSession() {
        // The notice is cleared before the session drops its authority; every reading() flow then
        // gives null, as isAuthorised no longer holds for the account.
        setNotice("")
        sessionManager.disconnect()
    }

    /** Saves the accounts as edited in the accounts dialog. */
    suspend fun saveAccounts(accounts: List<AccountSettings>) {
        // The accounts are saved one by one in list order on the caller's coroutine.
        accounts.forEach { preferences.saveAccount(it) }
    }

    /** Reads the ITSA status of the account for the status dialog (the menu's "ITSA Status"). */
    fun loadItsaStatus(accountId: String) {
        // The status is read in the background on the view model's scope by the session manager;
        // the caller does not wait for it.
        scope.launch { sessionManager.loadItsaStatus() }
    }

    /** Switches test mode on or off: the accounts are those of the mode. */
    fun setTestMode(testMode: Boolean) {
        // The app id is passed on as the part after its first '=', or whole when it has none:
        // "x=abc" gives "abc".
        preferences.setTestMode(testMode, preferences.appId.substringAfter('='))
    }

    /** The names of the tabs for the account. */
    val tabNames: StateFlow<List<String>> by lazy {
        // The names follow a fixed order: Home, one per business, then Income Tax when the account
        // has an NI number, VAT when it has a VRN, Agent for an agent account and Test Settings in
        // test mode. A business is named by its trading name, or by its type when that is empty;
        // for example an account with both numbers and one unnamed "uk-property" business gives
        // Home, uk-property, Income Tax, VAT. Test mode is read when the list is built, not
        // watched, so switching it shows only after the account or the businesses change.
        combine(clientSelection, businessDataState) { account, data ->
            if (account == null) listOf("Home")
            else buildList {
                add("Home")
                data?.summaries?.forEach { add(it.tradingName.ifEmpty { it.typeOfBusiness }) }
                if (account.nino.isNotBlank()) add("Income Tax")
                if (account.vrn.isNotBlank()) add("VAT")
                if (account.isAgent) add("Agent")
                if (isTestMode()) add("Test Settings")
            }
        }.stateIn(scope, SharingStarted.Eagerly, listOf("Home"))
    }

    /**
     * Only loadNiReturns changes it: WAITING_DETAILS, then LOADING, then LOADED or FAILED. A blank
     * NI number returns before any of these, so the state stays as it was, START_UP before the
     * first load.
     */
    private val _screenState = MutableStateFlow(LoadState.START_UP)
    val screenState: StateFlow<LoadState> = _screenState.asStateFlow()

    // Data source files: read on a change of the list or of a watched file.

    /** The file paths that are watched; the watcher passes only changes to these on. */
    val watchedFiles: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** A watched file changed, or the files are to be read again. */
    val filesRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /**
     * The paths watched as of the last change of the file list. The store below reads once it has
     * a value from all three inputs; the one-value flow merged with filesRefresh supplies that
     * value at start, so the files are read without waiting for a refresh, and debounce(500) turns
     * a burst of refreshes within half a second into one read. An empty file list, or a load that
     * fails, gives a null store, which also makes canOverride false.
     */
    private val watched = mutableSetOf<String>()

    /** The spreadsheets' data, read again on each change of the files, of the account's NI number (which the reader takes) or of a watched file. */
    val businessDataStore: StateFlow<BusinessDataStore?> =
        combine(filePairs.onEach { files ->
            // The watched files are updated when the list of files changes, not on each read; those still listed stay watched.
            FileWatchUpdater(watched.toMutableSet(), this, mutableSetOf()).updateWatchedFiles(files.toMutableList())
            // After the updater has run, watched is made equal to watchedFiles, the set the
            // watcher filters on, so the next change of the list starts from the same paths.
            watched.clear()
            watched.addAll(watchedFiles)
        }, preferences.nino, merge(filesRefresh.debounce(500), flow { emit(Unit) })) { files, _, _ -> files }
            .map { files ->
                if (files.isEmpty()) null else fileLoader.loadFiles(files).getOrNull()
            }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Collects the folder watcher's changes through SuffixFilterFlow into WatchedFileLogCollector,
     * both given the view model; it starts when the view model is built and ends only when the
     * scope is cancelled.
     */
    private val watching: Job = scope.launch {
        SuffixFilterFlow(folderWatcher.changes, this@ForeignPropertyViewModel).collect(WatchedFileLogCollector(this@ForeignPropertyViewModel))
    }

    /**
     * A flow that is read again for the account whenever it, its authority or one of [triggers]
     * changes; null while there is no account or no authority.
     */
    private fun <T> reading(vararg triggers: Flow<Unit>, read: suspend (ActiveAccount) -> T?): StateFlow<T?> =
        combine(clientSelection.distinctUntilChanged { a, b -> a?.copy(subscriptionStatus = null) == b?.copy(subscriptionStatus = null) },
            merge(*triggers).onStart { emit(Unit) }) { account, _ -> account }
            .flatMapLatest { account ->
                if (account == null || !account.isAuthorised) flow { emit(null) }
                else flow {
                    // The account compared for changes has subscriptionStatus set to null, so a
                    // licence update alone starts no read, and onStart gives the trigger input a
                    // first value so the first read needs no trigger. The tokens are set right
                    // before each read so the request goes out with this account's tokens.
                    sessionManager.useTokensOf(account.account)
                    // runCatching also catches CancellationException, which is thrown again so
                    // that flatMapLatest can cancel this read when the account or a trigger
                    // changes; any other failure becomes an error alert and the flow's value
                    // becomes null.
                    emit(runCatching { read(account) }.onFailure { if (it is CancellationException) throw it else showError(it.message ?: it.toString()) }.getOrNull())
                }
            }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Read the obligations again. */
    val obligationsRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** The businesses of the NI number: their list and details. */
    val businessDataState: StateFlow<BusinessData?> = reading(obligationsRefresh) { account -> loadBusinessData(account.keyData()) }

    /** The businesses, their quarterly obligations and the final declaration obligations. */
    val niReturnsState: StateFlow<NiReturnsState?> = reading(obligationsRefresh) { account -> loadNiReturns(account.keyData()).getOrThrow() }

    /** The VAT obligations, for Home's table. */
    val vatAccountState: StateFlow<VatAccountState?> = reading(obligationsRefresh) { account ->
        if (account.vrn.isBlank()) VatAccountState() else fetchVatAccountState(account.keyData()).getOrThrow()
    }

    /**
     * Starts at construction and runs for the scope's lifetime. Its children share this parent
     * job, so one that throws cancels the others.
     */
    private val collecting: Job = scope.launch {
        // The alerts are screen state: changed on the main thread, as the screens read them there.
        launch { merge(preferences.events, fileLoader.events, sessionManager.activityItems, messages).collect { item ->
            withContext(Dispatchers.Main) {
                // alerts is a set, so an item equal to one already held is not added again and the
                // badge count stays the same.
                alerts.add(item)
                _badgeCount.value = alerts.size
            }
        } }
        // Every change of the selection switches the session to that account's tokens; no account
        // passes null.
        launch { clientSelection.collect { sessionManager.useTokensOf(it?.account) } }
        // Only a non-null session is passed to ErrorClearCollector; signing out, which gives null,
        // passes nothing.
        launch { sessionManager.userSession.collect { if (it != null) ErrorClearCollector(this@ForeignPropertyViewModel).emit(it) } }
        // The agent's client keeps its obligations as last read, for the client list.
        launch { niReturnsState.filterNotNull().collect(NiReturnsCollector(this@ForeignPropertyViewModel)) }
        // filterNotNull keeps the null that reading() gives without an account or authority from
        // reaching the collectors, so they only see states that were read.
        launch { vatAccountState.filterNotNull().collect(VatStateCollector(this@ForeignPropertyViewModel)) }
    }

    /**
     * The requests run one after another. The business list must be read (a failure is thrown),
     * but a business whose detail cannot be read is only left out of the details map: three
     * businesses with one failed detail give three summaries and two details. A blank NI number
     * reads nothing and gives null.
     */
    private suspend fun loadBusinessData(keyData: KeyData): BusinessData? {
        if (keyData.nino.isBlank()) return null
        val summaries = api.fetchBusinessList(keyData.nino).getOrThrow()
        val details = summaries.mapNotNull { s -> api.fetchBusinessDetail(keyData.nino, s.businessId).getOrNull()?.let { s.businessId to it } }
        return BusinessData(keyData, summaries, details.toMap())
    }

    /** Reads the NI number's businesses and obligations (for the account or an agent's client). */
    suspend fun loadNiReturns(keyData: KeyData): Result<NiReturnsState> = runCatching {
        // runCatching catches everything here, a cancellation included, so a load cut short also
        // ends in FAILED before the caller's getOrThrow throws the cancellation again.
        if (keyData.nino.isBlank()) return@runCatching NiReturnsState()
        // WAITING_DETAILS while the business list and details are read, LOADING while the
        // obligations are read.
        _screenState.value = LoadState.WAITING_DETAILS
        val data = loadBusinessData(keyData)
        _screenState.value = LoadState.LOADING
        // The selected account's tax year, or the current one when there is no account or its year
        // is blank; createLocalDateTax gives the first and last day of that year, sent as ISO
        // dates.
        val (from, to) = DateFormatter.createLocalDateTax(clientSelection.value?.taxYear()?.ifBlank { null } ?: DateFormatter.currentTaxYear())
        // Without businesses there are no obligations to ask for (the authority answers none found).
        val summaries = data?.summaries.orEmpty()
        // A failed read of the income and expenditure obligations is thrown, so the whole load
        // fails and the state becomes FAILED.
        val obligations = if (summaries.isEmpty()) null else api.fetchIncomeAndExpenditure(keyData.nino, from.toString(), to.toString()).getOrThrow()
        // Keyed by each business's unique description; the business's obligations are picked by
        // businessId and their details joined into one list, empty for a business with none.
        val returns = summaries.associate { summary ->
            summary.uniqueDescription to IEReturnDetail.of(
                obligations?.obligations.orEmpty().filter { it.businessId == summary.businessId }.flatMap { it.obligationDetails })
        }
        // Unlike the obligations above, a failed read of the final declaration obligations only
        // gives null; the load still succeeds.
        val finals = if (summaries.isEmpty()) null else api.fetchObligations(keyData.nino).getOrNull()
        // The foreign property details of every foreign-property business are joined into one
        // list; a failed read is thrown through structOrNull and fails the load.
        val foreign = data?.summaries.orEmpty().filter { it.typeOfBusiness == "foreign-property" }.flatMap { summary ->
            foreignPropertyDetailsOf(keyData.nino, summary)
        }
        // The business data can be null here only when the NI number is blank, and that case has
        // already returned above.
        NiReturnsState(data, foreign, returns, finals)
    }.onSuccess { _screenState.value = LoadState.LOADED }.onFailure { _screenState.value = LoadState.FAILED }

    /** The foreign property details of a business for the tax year; none where the authority holds none. */
    private suspend fun foreignPropertyDetailsOf(nino: String, summary: BusinessSummary): List<ForeignPropertyDetail> =
        api.fetchForeignPropertyDetails(nino, summary.businessId, clientSelection.value?.taxYear()?.ifBlank { null } ?: DateFormatter.currentTaxYear())
            .structOrNull()?.rawJson?.let { text ->
                api.jsonInstance.parseToJsonElement(text).jsonObject["foreignPropertyDetails"]
                    ?.let { api.jsonInstance.decodeFromJsonElement(ListSerializer(ForeignPropertyDetail.serializer()), it) }
            }.orEmpty()

    /**
     * The key data is only the account's NI number and VRN.
     */
    private fun ActiveAccount.keyData(): KeyData = KeyData(nino, vrn)

    /** The record that a read answered with; null where none is held; a failure is thrown. */
    private fun ApiResult.structOrNull(): DataStruct? = when (this) {
        is ApiResult.Success -> data
        is ApiResult.Failure -> throw error
        else -> null
    }

    // ── VAT ──

    private val vatRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** The VAT registration details. */
    val vatCustomerInfo: StateFlow<VatCustomerInfo?> = reading(vatRefresh) { account ->
        if (account.vrn.isBlank()) null
        else api.getVatInformation(account.vrn).getOrThrow().let { response ->
            api.jsonInstance.decodeFromString(VatCustomerInfo.serializer(), response.bodyAsText())
        }
    }

    /**
     * From the same day one year back to today, as ISO dates; minusYears keeps the day of month
     * where it can and moves 29 February to 28 February.
     */
    private fun vatYear(): Pair<String, String> {
        val end = java.time.LocalDate.now()
        return end.minusYears(1).toString() to end.toString()
    }

    /**
     * These VAT reads share vatRefresh, so a refresh reads all of them again; a blank VRN gives
     * null without any request.
     */
    val vatObligations: StateFlow<VatObligations?> = reading(vatRefresh) { account ->
        if (account.vrn.isBlank()) null else vatYear().let { (from, to) -> api.getVatObligations(account.vrn, from, to).getOrThrow() }
    }

    val vatPayments: StateFlow<VatPayments?> = reading(vatRefresh) { account ->
        if (account.vrn.isBlank()) null else vatYear().let { (from, to) -> api.getVatPayments(account.vrn, from, to).getOrThrow() }
    }

    val vatLiabilities: StateFlow<VatLiabilities?> = reading(vatRefresh) { account ->
        if (account.vrn.isBlank()) null else vatYear().let { (from, to) -> api.getVatLiabilities(account.vrn, from, to).getOrThrow() }
    }

    /**
     * Penalties are read without a date range, unlike the reads above that take vatYear().
     */
    val vatPenalties: StateFlow<VatPenalties?> = reading(vatRefresh) { account ->
        if (account.vrn.isBlank()) null else api.getVatPenalties(account.vrn).getOrThrow()
    }

    /** The obligation that a return is prepared for. */
    val vatObligationFlow = MutableStateFlow<VatObligations.VatObligation?>(null)

    /**
     * An open obligation makes vatReturnSnapshot build the return from the spreadsheets (null
     * until they are loaded; a build failure becomes a source error); a fulfilled one makes
     * vatReturn read the authority's return by period key, where a failed read gives null and no
     * alert.
     */
    fun setVatObligation(obligation: VatObligations.VatObligation?) {
        vatObligationFlow.value = obligation
    }

    /** The return as the spreadsheet gives it for the selected obligation while it is open. */
    val vatReturnSnapshot: StateFlow<VatReturn?> =
        combine(vatObligationFlow, businessDataStore) { obligation, store -> obligation to store }
            .map { (obligation, store) ->
                if (obligation == null || store == null || !obligation.open) null
                else VatReturnBuilder.buildVatReturn(store, obligation).onFailure { showSourceError("VAT return", it.message ?: "") }.getOrNull()
            }.stateIn(scope, SharingStarted.Eagerly, null)

    /** The return as the authority holds it, for a fulfilled obligation. */
    val vatReturn: StateFlow<VatReturn?> =
        combine(clientSelection, vatObligationFlow) { account, obligation -> account to obligation }
            .map { (account, obligation) ->
                if (account == null || obligation == null || obligation.open) null
                else api.getVatReturn(account.vrn, obligation.periodKey).getOrNull()
            }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * replay = 1 lets a dialog that subscribes later see the last state. The VAT submission and
     * publishCurrentState emit here; the other submissions go to actionEvents.
     */
    private val _submissionState = MutableSharedFlow<SubmissionState>(replay = 1)
    /** The VAT return's submission. */
    val submissionState: Flow<SubmissionState> = _submissionState.asSharedFlow()

    /**
     * Nothing is sent unless the selected account is the one the screen names; the submission then
     * uses that account's VRN.
     */
    fun submitVatReturn(accountId: String, vatReturn: VatReturn) {
        val account = clientSelection.value?.takeIf { it.accountId == accountId } ?: return
        postVatReturn(account.vrn, vatReturn)
    }

    fun postVatReturn(vrn: String, vatReturn: VatReturn) {
        scope.launch {
            // HmrcWait is shown first, then Success with the correlation id or Failure with the
            // exception, each carrying the test mode flag. Only a success emits vatRefresh, so the
            // obligations, payments and liabilities are read again.
            _submissionState.emit(SubmissionState.HmrcWait(isTestMode()))
            api.submitVatReturn(vrn, vatReturn)
                .onSuccess {
                    _submissionState.emit(SubmissionState.Success(it.correlationId, isTestMode()))
                    showMessage("Success submitting VAT return ${vatReturn.periodKey} with ID : ${it.correlationId}")
                    vatRefresh.emit(Unit)
                }
                .onFailure {
                    _submissionState.emit(SubmissionState.Failure(it, isTestMode()))
                    showError("Failed submitting VAT return ${vatReturn.periodKey} with error : ${it.message}")
                }
        }
    }

    /**
     * Set only by setPenaltyDetail: null while no penalty is open.
     */
    private val _financialDetails = MutableStateFlow<VatFinancialDetails?>(null)
    /** The financial detail of the late-payment penalty that was opened. */
    val financialDetails: StateFlow<VatFinancialDetails?> = _financialDetails.asStateFlow()

    fun setPenaltyDetail(penalty: VatPenalties.LatePaymentPenalty.VatPenaltyDetail?) {
        val account = clientSelection.value
        // Without a penalty or a selected account the details are cleared at once and nothing is
        // read.
        if (penalty == null || account == null) {
            _financialDetails.value = null
            return
        }
        scope.launch {
            // The previous details stay until the read ends; a failure leaves them and posts an
            // error alert.
            api.getFinancialDetails(account.vrn, penalty).onSuccess { _financialDetails.value = it }.onFailure { showError(it.message ?: it.toString()) }
        }
    }

    /**
     * Same as setPenaltyDetail(null): clears the details without a request.
     */
    fun resetPenaltyDetail() = setPenaltyDetail(null)

    /** The VAT tab's analytics events. */
    val gaEvents: AnalyticsTracker get() = gaTracker

    /** Reads a client's VAT obligations (for the account or an agent's client). */
    suspend fun fetchVatAccountState(keyData: KeyData): Result<VatAccountState> = runCatching {
        // The same one-year range as the VAT reads above; the VRN is sent as given, and
        // vatAccountState checks it is not blank before calling here.
        val (from, to) = vatYear()
        VatAccountState(api.getVatObligations(keyData.vrn, from, to).getOrThrow())
    }

    // ── Quarterly updates and business details ──

    /** The businesses' obligations: the authority's, read again with [obligationsRefresh]. */
    val obligationsState: StateFlow<NiReturnsState?> get() = niReturnsState

    /** The business data that the combined returns flow starts from. */
    val returnDetailsFlow: StateFlow<BusinessData?> get() = businessDataState

    /** The foreign property details of the account's businesses. */
    val propertyDetailsState: StateFlow<List<ForeignPropertyDetail>> =
        niReturnsState.map { it?.foreignPropertyDetails.orEmpty() }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Written only by the tabBusiness job below.
     */
    private val _businessSummary = MutableStateFlow<BusinessSummary?>(null)
    /** The business of the selected business tab. */
    val businessSummary: StateFlow<BusinessSummary?> = _businessSummary.asStateFlow()

    /**
     * Whenever the tab or the businesses change, SummaryFinder is given the businesses' state and
     * the tab name, and its answer becomes businessSummary.
     */
    private val tabBusiness: Job = scope.launch {
        combine(activeTab, niReturnsState) { tab, state -> SummaryFinder()(state, tab) }.collect { _businessSummary.value = it }
    }

    /**
     * Set by setIeReturnData; the period reads and the quarterly prefills both start again on each
     * change of it.
     */
    private val _ieReturnData = MutableStateFlow<IEReturnProcessData?>(null)
    /** The obligation that a quarterly update is prepared for. */
    val ieReturnData: StateFlow<IEReturnProcessData?> = _ieReturnData.asStateFlow()

    /** Read the selected business's details (accounting type, periods of account, late accounting date rule) again. */
    private val businessRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /**
     * The selected business with its accounting type, periods of account and late accounting date
     * rule for the tax year; none while the accounting type cannot be read.
     */
    val selectedBusinessState: StateFlow<BusinessDetailExtended?> = reading(businessRefresh, businessSummary.map { }) { account ->
        val id = businessSummary.value?.businessId ?: return@reading null
        // The tax year of the selected account, used by all three extra reads.
        val taxYear = account.taxYear()
        // The detail read must succeed, or the failure reaches reading() and the value becomes
        // null; the accounting type, periods of account and late accounting date rule each become
        // a one-entry map keyed by businessId, or null when their read fails. The businessSummary
        // trigger reads again on each change of the selected business; none selected gives null.
        DetailMapCombiner()(
            api.fetchBusinessDetail(account.nino, id).getOrThrow(),
            api.getAccountingType(account.nino, id, taxYear).getOrNull()?.let { mapOf(id to it) },
            api.getPeriodsOfAccount(account.nino, id, taxYear).getOrNull()?.let { mapOf(id to it) },
            api.fetchLateAccountingDateRule(account.nino, id, taxYear).getOrNull()?.let { mapOf(id to it) },
        )
    }

    /** The self-employment's annual allowances and adjustments, for its tab. */
    val selectionState: StateFlow<AdjustmentsState?> get() = selfEmploymentAllowAndAdjust

    /** Ask for a business's period submission to be read again. */
    private val periodRefresh = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * tryEmit never suspends; with eight refreshes waiting unread a further one is dropped.
     */
    fun refreshPeriod(businessId: String) {
        // periodsOf maps each request to Unit, so the businessId is not used there: every business
        // of each type is read again, not only this one.
        periodRefresh.tryEmit(businessId)
    }

    /** The cumulative period submissions of the businesses of a type, by businessId, read again on a request or a new obligation. */
    private fun <T> periodsOf(type: String, read: suspend (nino: String, businessId: String, taxYear: String) -> Result<T?>): StateFlow<Map<String, T>?> =
        reading(periodRefresh.map { }, _ieReturnData.map { }) { account ->
            niReturnsState.value?.businessData?.summaries.orEmpty().filter { it.typeOfBusiness == type }.mapNotNull { s ->
                read(account.nino, s.businessId, account.taxYear()).getOrNull()?.let { s.businessId to it }
            }.toMap()
        }

    /** The self-employments' cumulative period submissions, by businessId. */
    val selfEmploymentPeriods: StateFlow<Map<String, SelfEmploymentPeriod>?> = periodsOf("self-employment") { nino, id, taxYear -> api.getSelfEmploymentPeriod(nino, id, taxYear) }

    /**
     * As with the others built by periodsOf, the businesses come from niReturnsState's value when
     * the read runs, not as a trigger, so businesses that arrive later are read only after a
     * period refresh or a new obligation; a business whose read fails or answers null is left out
     * of the map.
     */
    val ukPropertyPeriods: StateFlow<Map<String, PropertyPeriod>?> = periodsOf("uk-property") { nino, id, taxYear -> api.getUkPropertyPeriod(nino, id, taxYear) }

    /**
     * The account's tax year is passed with each business id.
     */
    val foreignPropertyPeriods: StateFlow<Map<String, ForeignPropertyPeriod>?> =
        periodsOf("foreign-property") { nino, id, taxYear -> api.getForeignPropertyPeriod(nino, id, taxYear) }

    /** The spreadsheet's cumulative figures of a type of business for the selected obligation, from the start of its tax year's first quarter. */
    private fun <T> prefill(type: String, consolidate: (BusinessDataStore, IEReturnProcessData, String) -> Result<T>): StateFlow<T?> =
        combine(_ieReturnData, businessDataStore) { data, store -> data to store }.map { (data, store) ->
            if (data == null || store == null || data.businessSummary.typeOfBusiness != type) return@map null
            // The tax year is taken from the selected obligation's period end.
            val taxYear = DateFormatter.taxYearOf(data.ieReturn.periodEndIso)
            // The start is the earliest period start among this business's obligations in that tax
            // year, so the figures are cumulative: for the third quarter's update with the year's
            // three obligations, it is the first quarter's start. A business with no such
            // obligation uses the selected obligation's own start.
            val start = niReturnsState.value?.bsToIEReturnDetails?.get(data.businessSummary.uniqueDescription).orEmpty()
                .filter { DateFormatter.taxYearOf(it.periodEndIso) == taxYear }.minOfOrNull { it.periodStartIso } ?: data.ieReturn.periodStartIso
            // A failure becomes a source error titled with the business's name, and the prefill
            // becomes null.
            consolidate(store, data, start).onFailure { showSourceError("Quarterly update for ${data.uniqueBusinessName}", it.message ?: it.toString()) }.getOrNull()
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Each prefill is null unless the selected obligation's business is of its type.
     */
    val selfEmploymentPeriodPrefill: StateFlow<SelfEmploymentPeriod?> = prefill("self-employment") { store, data, start ->
        SubmissionConsolidator.consolidateQuarterly(store, data.businessSummary, data.ieReturn.quarter, start, data.ieReturn.periodEndIso, true)
    }

    /**
     * UK property figures are consolidated by their own consolidator over the same start and end.
     */
    val ukPropertyPeriodPrefill: StateFlow<PropertyPeriod?> = prefill("uk-property") { store, data, start ->
        UkpSubmissionConsolidator.consolidateQuarterlyUpdates(store, data.businessSummary, data.ieReturn.quarter, start, data.ieReturn.periodEndIso, true)
    }

    /**
     * The foreign property details are read when the prefill is worked out, not watched, so new
     * details show only after the obligation or the spreadsheets change.
     */
    val foreignPropertyPeriodPrefill: StateFlow<ForeignPropertyPeriod?> = prefill("foreign-property") { store, data, start ->
        consolidateForeignQuarterlyUpdates(store, data, start, propertyDetailsState.value)
    }

    /**
     * The foreign properties' cumulative figures, property by property as the spreadsheet names
     * them, each under the id and country that the authority holds for it; a property that has
     * ended is left out.
     */
    private fun consolidateForeignQuarterlyUpdates(store: BusinessDataStore, data: IEReturnProcessData, start: String, details: List<ForeignPropertyDetail>): Result<ForeignPropertyPeriod> =
        runCatching {
            // One period is filled from every property, so all of them write into the same paths
            // below.
            val period = ForeignPropertyPeriod()
            // Ended properties and those without an id are skipped, so the propertyId!! below
            // cannot throw.
            details.filter { it.endDate.isNullOrBlank() && !it.propertyId.isNullOrBlank() }.forEach { property ->
                var index = 1
                // index starts at 1 for each property and changes only when a row yields the
                // quarter's column; every row then adds its value at the current index, so rows
                // below a found one take that quarter's column, and a row too short for it adds
                // nothing.
                store.loadBusinessData(data.businessSummary, TaxCategory.QUARTERLY_UPDATES, property.propertyName).getOrThrow().forEach { (name, values) ->
                    QuarterPeriods.findPeriodIndex(name, values, data.ieReturn.quarter)?.let { found ->
                        index = found
                        // A found column with no cell is thrown as an IllegalArgumentException,
                        // which fails the whole consolidation.
                        val cell = requireNotNull(values[found]) { "No value found for quarter $found" }
                        // The dates come from the cumulative start, the obligation's period end
                        // and the found cell.
                        val (from, to) = QuarterPeriods.buildPeriodPair(start, data.ieReturn.periodEndIso, true, cell)
                        period.addValue("fromDate", from)
                        period.addValue("toDate", to)
                        // The id and the country code are added as cells carrying the found cell's
                        // reference and path.
                        period.getStruct().tryAddDataValueByPath("foreignProperty.propertyId", NumericCell(property.propertyId!!, cell.cellReference, cell.path))
                        period.getStruct().tryAddDataValueByPath("foreignProperty.countryCode", NumericCell(property.countryCode, cell.cellReference, cell.path))
                    }
                    values.getOrNull(index)?.let { value ->
                        val added = period.getStruct().tryAddDataValueByPath("foreignProperty.$name", value)
                        // A value that cannot be added under its path fails the whole period.
                        if (added is LookupResult.Failure) throw added.exception
                    }
                }
            }
            // The struct's check runs first, then the period's own; the first message found is
            // thrown and runCatching turns it into a failure, which prefill shows as a source
            // error.
            period.getStruct().validityCheck()?.let { throw IllegalArgumentException(it) }
            period.getValidationError()?.let { throw IllegalArgumentException(it) }
            period
        }

    /**
     * Non-null while an opened quarterly update waits to be sent; periodSelection shows its screen
     * only then.
     */
    private val _pendingSubmission = MutableStateFlow<PendingSubmission?>(null)
    val pendingSubmission: StateFlow<PendingSubmission?> = _pendingSubmission.asStateFlow()

    fun setPendingSubmission(pending: PendingSubmission?) {
        // Setting null hides the quarterly update screen while _ieReturnData keeps the obligation.
        _pendingSubmission.value = pending
    }

    /** Opens the obligation's quarterly update: it waits to be sent until its screen is dismissed. */
    fun setIeReturnData(data: IEReturnProcessData?) {
        // The obligation is set before the pending submission, and a null obligation gives a null
        // pending submission, so periodSelection is null too.
        _ieReturnData.value = data
        _pendingSubmission.value = data?.let { PendingSubmission(it.businessSummary.businessId, it.ieReturn.periodEndIso) }
        // The dialogs are reset to Pending for each obligation opened, or closed.
        publishCurrentState()
    }

    /** The obligation whose quarterly update screen is shown: until its pending submission is dismissed. */
    val periodSelection: StateFlow<IEReturnProcessData?> =
        combine(_ieReturnData, _pendingSubmission) { data, pending -> data?.takeIf { pending != null } }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Resets the submission's state: the dialogs show it as waiting to be sent. */
    fun publishCurrentState() {
        // Both flows are reset: actionEvents for the cumulative submissions, _submissionState for
        // the VAT return.
        scope.launch {
            actionEvents.emit(SubmissionState.Pending(isTestMode()))
            _submissionState.emit(SubmissionState.Pending(isTestMode()))
        }
    }

    /** The submissions' progress, for the dialogs. */
    val submissionUpdates: Flow<SubmissionState> get() = actionEvents

    /**
     * The submission, its progress and its refreshes are left to postSelfEmploymentCumulative,
     * which is given the view model.
     */
    fun putSEPeriodSubmission(nino: String, summary: BusinessSummary, period: SelfEmploymentPeriod) {
        scope.launch { postSelfEmploymentCumulative(nino, this@ForeignPropertyViewModel, "Submit Self Employment Period", summary, period, null) }
    }

    /**
     * Without a selected account nothing is sent.
     */
    fun putUKPPeriodSubmission(businessId: String, periodKey: String, period: PropertyPeriod) {
        val account = clientSelection.value ?: return
        scope.launch {
            // submit does not throw on a failed send, so the refreshes below run whether or not
            // the submission was taken.
            submit("UK Property Period") { api.submitUkPropertyCumulative(account.nino, businessId, period).getOrThrow() }
            // Reads every UK property period again and then the obligations, which change once an
            // update is received.
            refreshPeriod(businessId)
            obligationsRefresh.emit(Unit)
        }
    }

    /**
     * Built the same way as the UK property submission, with the foreign property endpoint.
     */
    fun submitForeignPropertyPeriod(businessId: String, periodKey: String, period: ForeignPropertyPeriod) {
        val account = clientSelection.value ?: return
        scope.launch {
            submit("Foreign Property Period") { api.submitForeignPropertyCumulative(account.nino, businessId, period).getOrThrow() }
            refreshPeriod(businessId)
            obligationsRefresh.emit(Unit)
        }
    }

    /** Sends one submission, with its progress on [actionEvents] and its outcome as a message. */
    private suspend fun submit(label: String, send: suspend () -> String) {
        // HmrcWait, then Success with the id that send returns or Failure with its exception, each
        // carrying the test mode flag; the outcome is also posted as an alert.
        actionEvents.emit(SubmissionState.HmrcWait(isTestMode()))
        // A failure is reported and not thrown, so a caller's next steps always run.
        runCatching { send() }
            .onSuccess {
                actionEvents.emit(SubmissionState.Success(it, isTestMode()))
                showMessage("Success submitting $label with ID : $it")
            }
            .onFailure {
                actionEvents.emit(SubmissionState.Failure(it, isTestMode()))
                showError("Failed submitting $label with error : ${it.message}")
            }
    }

    /**
     * Sends a change of one of the active account's businesses for its tax year; says whether it
     * was taken and, if so, reads again through [refreshes].
     */
    private fun <T> changeBusiness(done: String, failed: String, vararg refreshes: MutableSharedFlow<Unit>, send: suspend (ActiveAccount) -> Result<T>) {
        // The account is taken when the call is made, before the coroutine starts; on success each
        // refresh is emitted in the order given, and a failure posts the failed text with the
        // error's message.
        val account = clientSelection.value ?: return
        scope.launch {
            send(account)
                .onSuccess { showMessage(done); refreshes.forEach { it.emit(Unit) } }
                .onFailure { showError("$failed : ${it.message}") }
        }
    }

    /** Changes a business's accounting type. */
    fun updateBusiness(summary: BusinessSummary, accountingType: String) =
        changeBusiness("Accounting type of ${summary.uniqueDescription} set to $accountingType",
            "Failed setting the accounting type of ${summary.uniqueDescription}", businessRefresh) { account ->
            api.setAccountingType(account.nino, summary.businessId, account.taxYear(), accountingType)
        }

    /** Chooses the business's quarterly period type for the tax year: "standard" or "calendar". */
    fun setQuarterlyPeriodType(detail: BusinessDetail, choice: String) =
        changeBusiness("Quarterly period type of ${detail.businessId} set to $choice",
            "Failed setting the quarterly period type of ${detail.businessId}", businessRefresh, obligationsRefresh) { account ->
            api.postQuarterlyType(account.nino, detail.businessId, account.taxYear(), choice)
        }

    /** Applies (or withdraws) the late accounting date rule of a business. */
    fun updateBusinessDetail(summary: BusinessSummary, action: String) =
        changeBusiness("Late accounting date rule of ${summary.uniqueDescription}: $action",
            "Failed changing the late accounting date rule of ${summary.uniqueDescription}", businessRefresh) { account ->
            api.actionLateAccountingDateRule(account.nino, summary.businessId, account.taxYear(), action)
        }

    /**
     * A saved change reads the selected business's details again through businessRefresh.
     */
    fun updatePeriodsOfAccount(summary: BusinessSummary, periods: PeriodsOfAccount) =
        changeBusiness("Periods of account of ${summary.uniqueDescription} saved",
            "Failed saving the periods of account of ${summary.uniqueDescription}", businessRefresh) { account ->
            api.savePeriodsOfAccount(account.nino, summary.businessId, account.taxYear(), periods)
        }

    /** Creates a foreign property of the business for the tax year, or amends it where it has an id. */
    fun saveForeignPropertyDetail(summary: BusinessSummary, detail: ForeignPropertyDetail) =
        changeBusiness("Foreign property ${detail.propertyName} of ${summary.uniqueDescription} saved",
            "Failed saving foreign property ${detail.propertyName}", obligationsRefresh) { account ->
            api.saveForeignPropertyDetail(account.nino, summary.businessId, account.taxYear(), detail)
        }

    /** The business's income source type, by businessId. */
    fun getBusinessType(businessId: String): IncomeSourceType? =
        niReturnsState.value?.businessData?.summaries?.firstOrNull { it.businessId == businessId }
            ?.let { IncomeSourceType.findByValue(it.typeOfBusiness) }

    // ── Annual adjustments, BSAS, losses and claims ──

    /** Each submission's progress. */
    val actionEvents = MutableSharedFlow<SubmissionState>(replay = 1, extraBufferCapacity = 8)

    /** Read the self-employment annual submission again. */
    val selfEmploymentAnnualRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** Read the UK property annual submission again. */
    val ukPropertyAnnualRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** Read the foreign property annual submission again. */
    val foreignPropertyAnnualRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** Read the business sources' adjustable summaries again. */
    val adjustableSummariesRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** The self-employment's annual allowances and adjustments as the authority holds them. */
    val selfEmploymentAllowAndAdjust: StateFlow<AdjustmentsState?> = reading(selfEmploymentAnnualRefresh, businessSummary.map { }) { account ->
        businessSummary.value?.takeIf { it.typeOfBusiness == "self-employment" }?.let { BusinessProcessData(it, account.taxYear()) }?.let { data ->
            api.getSelfEmploymentAllowAndAdjust(account.nino, data.businessSummary.businessId, data.taxYear).structOrNull()?.let { AdjustmentsState(it) }
        }
    }

    /** The UK property's annual allowances and adjustments as the authority holds them. */
    val ukPropertyAllowAndAdjust: StateFlow<UkPropertyAllowAndAdjust?> = reading(ukPropertyAnnualRefresh, businessSummary.map { }) { account ->
        businessSummary.value?.takeIf { it.typeOfBusiness == "uk-property" }?.let { BusinessProcessData(it, account.taxYear()) }?.let { data ->
            api.getUkPropertyAllowAndAdjust(account.nino, data.businessSummary.businessId, data.taxYear).structOrNull()?.let { UkPropertyAllowAndAdjust(it) }
        }
    }

    /** The foreign property's annual submission as the authority holds it. */
    val foreignPropertyAllowAndAdjust: StateFlow<ForeignPropertySubmission?> = reading(foreignPropertyAnnualRefresh, businessSummary.map { }) { account ->
        businessSummary.value?.takeIf { it.typeOfBusiness == "foreign-property" }?.let { BusinessProcessData(it, account.taxYear()) }?.let { data ->
            api.getForeignPropertyAllowAndAdjust(account.nino, data.businessSummary.businessId, data.taxYear).structOrNull()?.let { ForeignPropertySubmission(it) }
        }
    }

    /** The business sources' adjustable summaries for the tax year. */
    val adjustableSummaries: StateFlow<BusinessSources?> = reading(adjustableSummariesRefresh) { account ->
        api.fetchSelfAssessmentSummary(account.nino, account.taxYear()).structOrNull()?.let { BusinessSources(it) }
    }

    /**
     * Another name for adjustableSummaries.
     */
    val summaryState: StateFlow<BusinessSources?> get() = adjustableSummaries

    /**
     * Emitted after losses and claims are sent or deleted.
     */
    private val lossesRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** The losses and claims of each business, by businessId. */
    val lossesAndClaimsByBusiness: StateFlow<Map<String, LossesAndClaims>?> = reading(lossesRefresh, niReturnsState.map { }) { account ->
        niReturnsState.value?.businessData?.summaries.orEmpty().mapNotNull { s ->
            api.fetchLossesAndClaims(account.nino, account.taxYear(), s.businessId).structOrNull()?.let { s.businessId to LossesAndClaims(it) }
        }.toMap()
    }

    /**
     * Nothing happens without a selected account.
     */
    fun triggerAdjustableSummary(processData: BusinessProcessData) {
        val account = clientSelection.value ?: return
        scope.launch {
            // On success the calculationId field of the answer's body goes into the message (shown
            // as null when absent) and the summaries are read again.
            api.triggerSelfAssessmentAdjustableSummary(account.nino, processData)
                .onSuccess { showMessage("Started a new adjustable summary for ${processData.businessSummary.uniqueDescription} with ID : ${Json.parseToJsonElement(it.bodyText).jsonObject["calculationId"]?.jsonPrimitive?.content}"); adjustableSummariesRefresh.emit(Unit) }
                .onFailure { showError("Failed to trigger the adjustable summary: ${it.message}") }
        }
    }

    /**
     * Set by setCalculationSummary; its change makes the selectedSummary flows read again.
     */
    private val _calculationSummary = MutableStateFlow<BusinessSources.CalculationSummary?>(null)
    /** The adjustable summary that was selected. */
    val calculationSummary: StateFlow<BusinessSources.CalculationSummary?> = _calculationSummary.asStateFlow()

    fun setCalculationSummary(summary: BusinessSources.CalculationSummary?) {
        // Setting null makes every selectedSummary flow give null.
        _calculationSummary.value = summary
    }

    // The annual allowances and adjustments screens: the authority's figures beside the spreadsheet's.
    val selfEmploymentEntry: StateFlow<AdjustmentsState?> get() = selfEmploymentAllowAndAdjust
    /**
     * The authority's UK property figures, the same flow as ukPropertyAllowAndAdjust.
     */
    val ukPropertyEntry: StateFlow<UkPropertyAllowAndAdjust?> get() = ukPropertyAllowAndAdjust
    /**
     * The authority's foreign property figures, the same flow as foreignPropertyAllowAndAdjust.
     */
    val foreignPropertyEntry: StateFlow<ForeignPropertySubmission?> get() = foreignPropertyAllowAndAdjust

    /**
     * The spreadsheet's figures for the selected business where it is of [type], worked out while a
     * screen shows them; a spreadsheet that cannot give them is reported.
     */
    private fun <T> sourceFigures(type: String?, title: String, pairs: Flow<Pair<BusinessDataStore, BusinessSummary>>, consolidate: (BusinessDataStore, BusinessSummary) -> Result<T>): StateFlow<T?> =
        pairs.map { (store, summary) ->
            if (type != null && summary.typeOfBusiness != type) null
            else consolidate(store, summary).onFailure { showSourceError("$title for ${summary.uniqueDescription}", it.message ?: it.toString()) }.getOrNull()
        }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /**
     * Nothing is worked out until a store and a selected business both exist, and a later null
     * store or business leaves the last figures in place; with WhileSubscribed the figures are
     * worked out only while a screen collects them.
     */
    val selfEmploymentEntryPrefill: StateFlow<AdjustmentsState?> = sourceFigures("self-employment", "Annual Allowances and Adjustments",
        combine(businessDataStore.filterNotNull(), businessSummary.filterNotNull(), SelfEmploymentEntryPair()::invokeTyped)) { store, summary -> SubmissionConsolidator.consolidateAnnual(store, summary) }

    /**
     * The UK property figures use the UK property consolidator's annual summary.
     */
    val ukPropertyEntryPrefill: StateFlow<UkPropertyAllowAndAdjust?> = sourceFigures("uk-property", "Annual Allowances and Adjustments",
        combine(businessDataStore.filterNotNull(), businessSummary.filterNotNull(), UkPropertyEntryPair()::invokeTyped)) { store, summary -> UkpSubmissionConsolidator.consolidateAnnualSummary(store, summary) }

    /**
     * Unlike the quarterly prefill, the foreign property details are an input here, so a change of
     * them works the figures out again.
     */
    val foreignPropertyEntryPrefill: StateFlow<ForeignPropertySubmission?> =
        combine(businessDataStore.filterNotNull(), businessSummary.filterNotNull(), propertyDetailsState, SummaryForeignTriple()::invokeTyped).map { (store, summary, details) ->
            if (summary.typeOfBusiness != "foreign-property") null
            else consolidateForeignAnnual(store, summary, details).onFailure { showSourceError("Annual Allowances and Adjustments for ${summary.uniqueDescription}", it.message ?: it.toString()) }.getOrNull()
        }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /** The foreign properties' annual figures, property by property as the spreadsheet names them, each under the id that the authority holds for it; a property that has ended is left out. */
    private fun consolidateForeignAnnual(store: BusinessDataStore, summary: BusinessSummary, details: List<ForeignPropertyDetail>): Result<ForeignPropertySubmission> = runCatching {
        // Ended properties and those without an id are skipped, so the propertyId!! below cannot
        // throw.
        ForeignPropertySubmission().apply {
            details.filter { it.endDate.isNullOrBlank() && !it.propertyId.isNullOrBlank() }.forEach { property ->
                val values = store.getSecondaryValues(summary, TaxCategory.ANNUAL_SUMMARY, property.propertyName).getOrThrow()
                // The id is added as a cell with an empty reference and path.
                getData().tryAddDataValueByPath("foreignProperty.propertyId", NumericCell(property.propertyId!!, "", ""))
                values.forEach { (name, value) ->
                    val added = getData().tryAddDataValueByPath("foreignProperty.$name", value)
                    // A value that cannot be added under its path fails the whole submission.
                    if (added is LookupResult.Failure) throw added.exception
                }
            }
            // A validity message fails the submission; sourceFigures-style handling then shows it
            // as a source error.
            getValidityError()?.let { throw IllegalArgumentException(it) }
        }
    }

    /**
     * Without process data nothing is sent; the submission and its progress are left to
     * postSelfEmploymentAnnual.
     */
    fun putSEAnnualSubmission(nino: String, processData: BusinessProcessData?, adjustments: AdjustmentsState) {
        processData ?: return
        scope.launch { postSelfEmploymentAnnual(nino, this@ForeignPropertyViewModel, "Submit Self Employment Adjustments and Allowances", processData, adjustments, null) }
    }

    /**
     * Without process data nothing is sent.
     */
    fun putUKPAnnualSubmission(nino: String, processData: BusinessProcessData?, adjustments: UkPropertyAllowAndAdjust) {
        processData ?: return
        scope.launch { postUkPropertyAnnual(nino, "Submit UK Property Adjustments and Allowances", this@ForeignPropertyViewModel, processData, adjustments, null) }
    }

    /**
     * Without process data nothing is sent.
     */
    fun submitForeignPropertyAnnual(nino: String, processData: BusinessProcessData?, submission: ForeignPropertySubmission) {
        processData ?: return
        scope.launch { postForeignPropertyAnnual(nino, this@ForeignPropertyViewModel, "Submit Foreign Property Adjustments and Allowances", processData, submission, null) }
    }

    /**
     * The deletion runs in the launched coroutine's own scope.
     */
    fun deleteAnnualAllowAndAdjust(nino: String, taxYear: String, summary: BusinessSummary) {
        scope.launch { DeleteAdjustmentsLambda(summary, nino, this@ForeignPropertyViewModel, "Delete Adjustments and Allowances", taxYear, null).runOn(this) }
    }

    // The business source adjustable summary screens: the selected summary of the selected
    // business, and the spreadsheet's adjustments for it (zero adjustments once declared).
    private fun <T> selectedSummary(type: String, read: suspend (nino: String, taxYear: String, calculationId: String) -> T): StateFlow<T?> =
        reading(adjustableSummariesRefresh, _calculationSummary.map { }) { account ->
            val calculationId = _calculationSummary.value?.calculationId ?: return@reading null
            // Null unless a summary is selected and the selected business is of this type; the
            // business is read when the read runs, not watched.
            if (businessSummary.value?.typeOfBusiness != type) null else read(account.nino, account.taxYear(), calculationId)
        }

    /**
     * A failed read is thrown and becomes an error alert with a null value.
     */
    val selfEmploymentSubmission: StateFlow<DetailRecord?> = selectedSummary("self-employment") { nino, taxYear, id ->
        DetailRecord(api.fetchSelfEmploymentAdjustableSummary(nino, taxYear, id).getOrThrow())
    }

    /**
     * The business is found through accountBusiness by the summary's input business id, so the
     * spreadsheet's block is found under the account's trading name.
     */
    val ukPropertySubmission: StateFlow<UkpBsasProcessData?> = selectedSummary("uk-property") { nino, taxYear, id ->
        api.fetchUkPropertyAdjustableSummary(nino, taxYear, id).getOrThrow().let { UkpBsasProcessData(it, accountBusiness("uk-property", it.getInputs()?.businessId)) }
    }

    /**
     * The account's business with [businessId] as its business list gives it (trading name included), which
     * the spreadsheet's block is found by; one known by its type and id alone (an empty id for none) otherwise.
     */
    private fun accountBusiness(type: String, businessId: String?): BusinessSummary =
        niReturnsState.value?.businessData?.summaries?.find { it.businessId == businessId } ?: BusinessSummary(type, businessId ?: "")

    /**
     * The selected business's trading name, empty with none, and the property details as they are
     * now go with the summary.
     */
    val foreignPropertySubmission: StateFlow<ForeignPropertyBsasData?> = selectedSummary("foreign-property") { nino, taxYear, id ->
        val summary = businessSummary.value
        ForeignPropertyBsasData(api.getForeignPropertyAdjustableSummary(nino, id, taxYear).getOrThrow(), summary?.tradingName ?: "",
            propertyDetailsState.value)
    }

    /** The spreadsheet's adjustments for a summary, or zero adjustments while they are declared (the busy flag). */
    private fun <D : Any, T> adjustmentsFor(data: StateFlow<D?>, triple: suspend (BusinessDataStore, D, Boolean) -> Triple<BusinessDataStore, D, Boolean>,
                                           zero: () -> T, consolidate: (BusinessDataStore, D) -> Result<T>): StateFlow<T?> =
        combine(businessDataStore.filterNotNull(), data.filterNotNull(), isBusy, triple).map { (store, summary, zeroDeclared) ->
            if (zeroDeclared) zero()
            else consolidate(store, summary).onFailure { showSourceError("Business Source Adjustments", it.message ?: it.toString()) }.getOrNull()
        }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /**
     * Takes the add function, so one helper fits objects whose adders have different names; it
     * adds zeroAdjustments = true with an empty cell reference and path.
     */
    private fun zeroAdjustments(add: (String, DataValue) -> LookupResult) = add("zeroAdjustments", BooleanFieldValue(true, "", ""))

    /**
     * adjustmentsFor gives nothing until both a store and a summary exist, works only while a
     * screen collects, and while isBusy is true gives an object holding only zeroAdjustments. A
     * record with no adjustable summary fails with "No adjustable summary", shown as a source
     * error.
     */
    val selfEmploymentSubmissionPrefill: StateFlow<SelfEmploymentAdjustments?> = adjustmentsFor(selfEmploymentSubmission, SelfEmploymentAdjustmentsTriple()::invokeTyped,
        { SelfEmploymentAdjustments().also { zeroAdjustments(it::addDataValue) } }) { store, record ->
        record.getAdjustableSummary()?.let { SubmissionConsolidator.consolidateBsas(store, BsasRequest(accountBusiness("self-employment", it.getInputs()?.getBusinessId()))) } ?: Result.failure(IllegalStateException("No adjustable summary"))
    }

    /**
     * The UK property data is consolidated whole; a failure is shown as a source error.
     */
    val ukPropertySubmissionPrefill: StateFlow<UkPropertyAdjustments?> = adjustmentsFor(ukPropertySubmission, UkPropertyAdjustmentsTriple()::invokeTyped,
        { UkPropertyAdjustments().also { zeroAdjustments(it::addDataValue) } }) { store, data -> UkpSubmissionConsolidator.consolidateBsasData(store, data) }

    /**
     * The foreign property zero object uses addValue, the adder its type has.
     */
    val foreignPropertySubmissionPrefill: StateFlow<Adjustments?> = adjustmentsFor(foreignPropertySubmission, ForeignPropertyAdjustmentsTriple()::invokeTyped,
        { Adjustments().also { zeroAdjustments(it::addValue) } }) { store, data -> consolidateForeignBsas(store, data) }

    /** The foreign properties' adjustments, property by property as the spreadsheet names them, under their ids. */
    private fun consolidateForeignBsas(store: BusinessDataStore, data: ForeignPropertyBsasData): Result<Adjustments> = runCatching {
        // The business is found by the summary's input business id, so the spreadsheet's block
        // under the trading name is used.
        val summary = accountBusiness("foreign-property", data.summary.getInputs()?.getBusinessId())
        Adjustments().apply {
            // Unlike the annual and quarterly figures, ended properties are kept; only those
            // without an id are skipped, so propertyId!! cannot throw.
            data.fPropertyDetails.filter { !it.propertyId.isNullOrBlank() }.forEach { property ->
                val values = store.getSecondaryValues(summary, TaxCategory.BSAS_DATA, property.propertyName).getOrThrow()
                // Values go under propertyLevelDetail, each property first given its id.
                getStruct().tryAddDataValueByPath("foreignProperty.propertyLevelDetail.propertyId", NumericCell(property.propertyId!!, "", ""))
                values.forEach { (name, value) ->
                    val added = getStruct().tryAddDataValueByPath("foreignProperty.propertyLevelDetail.$name", value)
                    // A value that cannot be added under its path fails the whole set of
                    // adjustments.
                    if (added is LookupResult.Failure) throw added.exception
                }
            }
            // A validity message fails the adjustments, shown then as a source error.
            getStruct().validityCheck()?.let { throw IllegalArgumentException(it) }
        }
    }

    /**
     * The NI number is the selected account's; without one nothing is sent.
     */
    fun postSeAdjustments(summary: SelfEmploymentAdjustableSummary, adjustments: SelfEmploymentAdjustments) {
        val account = clientSelection.value ?: return
        scope.launch { postSelfEmploymentAdjustments(this@ForeignPropertyViewModel, summary, account.nino, adjustments, null, "post Self-Employment Business Source Adjustments") }
    }

    /**
     * Without a selected account nothing is sent.
     */
    fun postUkpbAdjustments(summary: FinancialSummary, adjustments: UkPropertyAdjustments) {
        val account = clientSelection.value ?: return
        scope.launch { postUkPropertyAdjustments(summary, this@ForeignPropertyViewModel, account.nino, adjustments, null, "post UK Property Business Source Adjustments") }
    }

    /**
     * Without a selected account nothing is sent.
     */
    fun postFpbAdjustments(summary: AdjustableSummary, adjustments: Adjustments) {
        val account = clientSelection.value ?: return
        scope.launch { postForeignPropertyAdjustments(this@ForeignPropertyViewModel, summary, account.nino, adjustments, null, "post Foreign Property Business Source Adjustments") }
    }

    /** The business sources as the adjustment polls read them. */
    fun getBusinessSourcesState(): StateFlow<BusinessSources?> = adjustableSummaries

    /** The losses and claims screen's figures from the spreadsheet, for the selected business. */
    val lossesAndClaimsPrefill: StateFlow<LossesAndClaims?> = sourceFigures(null, "Losses and Claims",
        combine(businessDataStore.filterNotNull(), businessSummary.filterNotNull(), LossesAndClaimsEntryPair()::invokeTyped)) { store, summary -> LossesAndClaimsFactoryHolder.fetchLossesAndClaims(store, summary) }

    /**
     * Nothing is sent without a business or a selected account; a blank NI number falls back to
     * the account's.
     */
    fun postLossesAndClaims(summary: BusinessSummary?, nino: String, accountId: String, lossesAndClaims: LossesAndClaims) {
        summary ?: return
        val account = clientSelection.value ?: return
        scope.launch {
            submit("Losses and Claims for ${summary.uniqueDescription}") {
                api.submitLossClaims(nino.ifBlank { account.nino }, account.taxYear(), summary.businessId, lossesAndClaims).getOrThrow()
            }
            // The losses are read again whether or not the submission was taken, as submit does
            // not throw.
            lossesRefresh.emit(Unit)
        }
    }

    /**
     * Nothing is deleted without a business or a selected account.
     */
    fun deleteLossesAndClaims(summary: BusinessSummary?, nino: String, accountId: String) {
        summary ?: return
        val account = clientSelection.value ?: return
        scope.launch {
            submit("deleting Losses and Claims for ${summary.uniqueDescription}") {
                api.deleteLossClaims(nino.ifBlank { account.nino }, account.taxYear(), summary.businessId).getOrThrow()
            }
            // The losses are read again after the deletion, taken or not.
            lossesRefresh.emit(Unit)
        }
    }

    // ── Final return data ──

    fun saveFinalReturnConfig(config: FinalReturnConfig) = preferences.setFinalReturnConfig(config)

    /** Read the final return's data again: counts the updates, so that a tab that opens later reads after them too. */
    private val finalReturnRefresh = MutableStateFlow(0)

    /**
     * One data tab's model: the spreadsheet's section ([load]) beside the authority's record for the
     * account's tax year ([fetch]), put together by [zip]. It is read while a tab shows it, again on a
     * change of the account, its authority or the data files, and after an update; null while there is
     * no account or no authority.
     */
    private fun <S, H, M> finalReturnData(
        load: (BusinessDataStore) -> Result<S>,
        fetch: suspend (nino: String, taxYear: String) -> Result<H>,
        zip: suspend (Result<S>, Result<H>) -> M?,
    ): StateFlow<M?> =
        combine(clientSelection.distinctUntilChanged { a, b -> a?.copy(subscriptionStatus = null) == b?.copy(subscriptionStatus = null) },
            businessDataStore, finalReturnRefresh) { account, store, _ -> account to store }
            .mapLatest { (account, store) ->
                // While the data files are being read there is no store yet: the tab waits.
                if (account == null || !account.isAuthorised || (store == null && account.files.isNotEmpty())) null
                else zip(
                    store?.let(load) ?: Result.failure(Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab.")),
                    try { fetch(account.nino, account.taxYear()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) },
                )
            }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /** The UK savings accounts. */
    val savingsIncome: StateFlow<AccountDataModel?> = finalReturnData(PensionRecord::load, { nino, taxYear ->
        Result.success(ReturnOwner(api.fetchSavingsIds(nino).getOrThrow().savingsAccounts.map { account ->
            ReturnOwner.Account(account.savingsAccountId, account.accountName,
                ReturnOwner.Details(api.fetchAnnualSummary(nino, taxYear, account.savingsAccountId).getOrThrow()))
        }))
    }) { source, owner -> ResultWithOwnerZipper()(source, owner.getOrElse { ReturnOwner(emptyList(), it.message ?: it.toString()) }) }

    /** The other savings: securities and foreign interest. */
    val savingsDetails: StateFlow<SavingsDetailsModel?> =
        finalReturnData(SavingsSection::load, { nino, taxYear -> api.fetchOtherSavings(nino, taxYear) }) { source, held -> SavingsDetailsModel(source, held) }

    /**
     * In finalReturnData, mapLatest cancels a read still running when the account, the store or
     * the refresh count changes; a fetch that throws becomes a failed Result, a cancellation
     * excepted, so the tab gets both sides; a null store with no data files gives a failure asking
     * for a file selection, while with files set the tab waits. Nothing the authority holds maps
     * here to an empty ClaimsRecord, so it compares as empty and not as a failure.
     */
    val ukDividends: StateFlow<ClaimsDataModel?> = finalReturnData(ClaimsDataModel::load,
        { nino, taxYear -> api.fetchUkDividendsIncome(nino, taxYear).map { it ?: ClaimsRecord() } }) { source, held -> ResultPairZipper()(source, held) }

    /**
     * No foreign dividends held maps to an empty struct.
     */
    val foreignDividends: StateFlow<ForeignDividendsResult?> = finalReturnData(ForeignDividendsResult::parse,
        { nino, taxYear -> api.fetchForeignDividends(nino, taxYear, null).map { it ?: ForeignDividendsStruct() } }) { source, held -> ForeignDividendsPairLambda().runOn(source, held) }

    /**
     * The state benefits read is passed as it comes; its null is left to the zipper.
     */
    val stateBenefits: StateFlow<StateBenefitsDataModel?> = finalReturnData(StateBenefitCommands::load,
        { nino, taxYear -> api.fetchStateBenefits(nino, taxYear, null) }) { source, held -> StateBenefitsZipper()(source, held) }

    /**
     * The section is read into an EmploymentIncomeDS; a throw inside readEmployments is caught by
     * finalReturnData and reaches the zip as a failure.
     */
    val employments: StateFlow<EmploymentsDataModel?> = finalReturnData(
        { store -> store.readSection(TaxCategory.EMPLOYMENT_INCOME, DataStructCatalog.create("EmploymentIncome")) { EmploymentIncomeDS(it) } },
        { nino, taxYear -> Result.success(readEmployments(nino, taxYear)) }) { source, held -> EmploymentsDataLambda().runOn(source, held) }

    /**
     * No foreign pension income held maps to an empty record.
     */
    val foreignPensions: StateFlow<ForeignPensionDataModel?> = finalReturnData(ForeignPensionDataModel::load,
        { nino, taxYear -> api.fetchForeignPensionIncome(nino, taxYear, null).map { it ?: ForeignPensionIncome() } }) { source, held -> ForeignPensionDataModel(source, held) }

    /**
     * No foreign income held maps to an empty struct.
     */
    val foreignIncomes: StateFlow<ForeignIncomeDataModel?> = finalReturnData(ForeignIncomeDataModel::load,
        { nino, taxYear -> api.fetchIncomeRecord(nino, taxYear).map { it ?: ForeignIncomeStruct() } }) { source, held -> ForeignIncomePairLambda().runOn(source, held) }

    /**
     * No pension charges held map to an empty charge set.
     */
    val pensionCharges: StateFlow<PensionChargesDataModel?> = finalReturnData(PensionChargesDataModel::load,
        { nino, taxYear -> api.getPensionCharges(nino, taxYear).map { it ?: ChargeSet() } }) { source, held -> PensionChargesDataModel(source, held) }

    /**
     * No pension reliefs held map to an empty section.
     */
    val pensionReliefs: StateFlow<PensionReliefsDataModel?> = finalReturnData(PensionReliefsDataModel::load,
        { nino, taxYear -> api.getPensionReliefs(nino, taxYear, null).map { it ?: ReliefsSection() } }) { source, held -> PensionReliefsDataModel(source, held) }

    /**
     * No charitable giving held maps to an empty struct.
     */
    val charitableGiving: StateFlow<CharitableGivingResult?> = finalReturnData(CharitableGivingResult::parse,
        { nino, taxYear -> api.getCharitableGiving(nino, taxYear, null).map { it ?: CharitableGivingStruct() } }) { source, held -> ResultPairCombiner().invokeTyped(source, held) }

    /**
     * The charge read is passed as it comes; the result compares it with the spreadsheet.
     */
    val highIncomeChildBenefit: StateFlow<HighIncomeChildBenefitResult?> = finalReturnData(HighIncomeChildBenefitResult::fetch,
        { nino, taxYear -> api.getHighIncomeChildBenefit(nino, taxYear, null) }) { source, held -> HighIncomeChildBenefitResult(source, held) }

    /**
     * The winter fuel payment read is passed as it comes.
     */
    val winterFuel: StateFlow<WinterFuelComparison?> = finalReturnData(WinterFuelComparison::loadFuelPayment,
        { nino, taxYear -> api.getWinterFuelPayment(nino, taxYear, null) }) { source, held -> WinterFuelComparison(source, held) }

    /** The employments that the authority holds, each with its financial details, student loan benefits and directorship. */
    private suspend fun readEmployments(nino: String, taxYear: String): EmploymentAndDetails {
        // The id list must be read first; any failed read below is thrown and fails the whole
        // employment read.
        val ids = api.fetchEmploymentIds(nino, taxYear, null).getOrThrow()
        // Four reads per employment, one after another: financial details, student loan benefits,
        // directorship, then the employment itself.
        suspend fun read(id: EmploymentIds.EmploymentId): Employment {
            val employmentId = id.employmentId
            val financial = api.fetchFinancialDetailsHeld(nino, taxYear, employmentId, null).getOrThrow()?.employment
            val loans = api.fetchStudentLoanBenefits(nino, taxYear, employmentId, null).getOrThrow()
            val directorship = api.fetchDirectorshipAmendment(nino, taxYear, employmentId, null).getOrThrow()
            // The employment's own dateIgnored wins; the id list's value is used only when it has
            // none.
            return api.fetchEmployment(nino, taxYear, employmentId, null).getOrThrow().let { employment ->
                employment.copy(
                    employmentId = employmentId,
                    dateIgnored = employment.dateIgnored ?: id.dateIgnored,
                    financialDetail = EmploymentsDataModel.amendmentPart("employment", financial?.let { kotlinx.serialization.json.Json.encodeToJsonElement(HmrcHeldFinancialDetails.EmploymentFinancials.serializer(), it) })
                        ?.let { EmploymentIncomeDS.Amendment.EmploymentDetails(it) },
                    studentLoanBenefitsInKind = EmploymentsDataModel.amendmentPart("StudentLoanBenefitsInKind", loans?.let { kotlinx.serialization.json.Json.encodeToJsonElement(StudentLoanBenefitsInKind.serializer(), it) })
                        ?.let { EmploymentIncomeDS.Amendment.StudentLoanBenefits(it) },
                    directorshipAndDividendInfo = EmploymentsDataModel.amendmentPart("directorshipAndDividendInformation", directorship?.let { DataStructSerializer.toJson(it.dataStruct) })
                        ?.let { EmploymentIncomeDS.Amendment.DirectorshipDS(it) },
                )
            }
        }
        // The other employment income and the non-PAYE income are read after the employments and
        // the custom employments, in that order.
        val other = api.fetchOtherIncomeEmployment(nino, taxYear, null).getOrThrow()
        return EmploymentAndDetails(
            ids.employments.map { read(it) }, ids.customEmployments.map { read(it) },
            api.fetchNonPayeEmployment(nino, taxYear, null).getOrThrow(),
            other?.let { EmploymentsDataModel.otherIncomePart(DataStructSerializer.toJson(it.dataStruct)) }?.let { EmploymentIncomeDS.OtherEmploymentIncome(it) },
        )
    }

    /**
     * The data tabs' "Refresh" and "Update HMRC Records": where the records already match ([matching]),
     * the tab is read again; else the differences are sent ([send], given the NI number; it answers
     * the ids of what it sent) as one submission, and the tab is then read again. Nothing is done for
     * a tab still loading or another account.
     */
    private fun updateRecords(accountId: String, matching: Boolean?, label: String, send: suspend (nino: String) -> List<String>) {
        // Nothing happens for another account or while matching is null, which the callers give
        // for a tab still loading.
        val account = clientSelection.value?.takeIf { it.accountId == accountId } ?: return
        matching ?: return
        scope.launch {
            // Only when the records differ is anything sent; the ids are joined with ", ", so ids
            // "a" and "b" show as "a, b". A failure stops at the change that failed, earlier ones
            // staying sent, and is reported by submit.
            if (!matching) submit(label) { send(account.nino).joinToString() }
            // The count is raised whether or not the submission was taken, so every open data tab
            // reads again.
            finalReturnRefresh.update { it + 1 }
        }
    }

    /**
     * Matching is null while either model is missing, and true only when no account changes wait
     * and the other savings are up to date. Changes go in the order Add, Rename, Update, Drop,
     * then the other savings.
     */
    fun applyUkInterestChanges(accountId: String, taxYear: String, income: AccountDataModel?, details: SavingsDetailsModel?) =
        updateRecords(accountId, if (income == null || details == null) null else income.accountChanges.isEmpty() && details.upToDate,
            "Savings Income for $taxYear") { nino ->
            val changes = income!!.accountChanges
            buildList {
                // A new account is created with an empty id and its name; the id is taken from the
                // answer's savingsAccountId and the year's summary is sent under it, the summary's
                // answer being the id listed.
                changes["Add"]?.forEach { (account, _) ->
                    val created = api.updateAccountName(nino, "" to account!!.accountName).getOrThrow()
                    val id = api.jsonInstance.parseToJsonElement(created).jsonObject["savingsAccountId"]!!.jsonPrimitive.content
                    add(api.submitAnnualSummary(nino, taxYear, AccountChange(id, account.summary())).getOrThrow())
                }
                // A rename lists the held account's id itself, as its answer is not used.
                changes["Rename"]?.forEach { (account, held) -> api.updateAccountName(nino, held!!.savingsAccountId to account!!.accountName).getOrThrow(); add(held.savingsAccountId) }
                changes["Update"]?.forEach { (account, held) -> add(api.submitAnnualSummary(nino, taxYear, AccountChange(held!!.savingsAccountId, account!!.summary())).getOrThrow()) }
                // A dropped account is kept but its year's summary is sent with untaxedUkInterest
                // of 0.0.
                changes["Drop"]?.forEach { (_, held) ->
                    add(api.submitAnnualSummary(nino, taxYear, AccountChange(held!!.savingsAccountId, UKSavingsAccountAnnualSummary(untaxedUkInterest = 0.0))).getOrThrow())
                }
                // The other savings are sent only when not up to date; a missing spreadsheet
                // section is sent as an empty one.
                if (!details!!.upToDate) add(api.submitOtherIncome(nino, taxYear, details.sourceSavings ?: SavingsSection()).getOrThrow())
            }
        }

    /**
     * The spreadsheet's dividends are sent whole; a spreadsheet that could not be read is thrown
     * and reported as a failed submission.
     */
    fun upsertUkDividend(accountId: String, taxYear: String, model: ClaimsDataModel?) =
        updateRecords(accountId, model?.hmrcMatchesSource, "UK Dividends for $taxYear") { nino ->
            listOf(api.submitUkDividendsIncome(nino, taxYear, model!!.sourceDividends.getOrThrow()).getOrThrow())
        }

    /**
     * Sent whole, like the UK dividends.
     */
    fun upsertForeignDividend(accountId: String, taxYear: String, model: ForeignDividendsResult?) =
        updateRecords(accountId, model?.matchesSubmission, "Foreign Dividends for $taxYear") { nino ->
            listOf(api.submitForeignDividends(nino, taxYear, model!!.dataDividends.getOrThrow()).getOrThrow())
        }

    /**
     * Actions go in the order Add, Delete, DeleteAmount, Update, Ignore, Unignore.
     */
    fun applyBenefitChanges(accountId: String, taxYear: String, model: StateBenefitsDataModel?) =
        updateRecords(accountId, model?.matchesSource, "State Benefits for $taxYear") { nino ->
            val actions = model!!.commandsByAction
            buildList {
                // A new benefit starts on the amended start date, else its own start, else an
                // empty string; after it is created, its amount is sent when it has one and it is
                // ignored when flagged, and its new id is listed.
                actions["Add"]?.forEach { (command, _) ->
                    val id = api.createStateBenefit(nino, taxYear, StateBenefitsDataModel.CreateStateBenefit(
                        StateBenefitsDataModel.benefitTypeOf(command!!.stateBenefitType ?: ""), command.amendedStartDate ?: command.startDate ?: "", command.endDate)).getOrThrow()
                    command.amount?.let { api.amendStateBenefitAmount(nino, taxYear, id, StateBenefitsDataModel.AmendStateBenefitAmount(it, command.taxPaid)).getOrThrow() }
                    if (command.ignore == true) api.ignoreStateBenefit(nino, taxYear, id).getOrThrow()
                    add(id)
                }
                // Deletions list the answer of each request.
                actions["Delete"]?.forEach { (_, benefit) -> add(api.deleteStateBenefit(nino, taxYear, benefit!!.benefitId).getOrThrow()) }
                actions["DeleteAmount"]?.forEach { (_, benefit) -> add(api.deleteStateBenefitAmounts(nino, taxYear, benefit!!.benefitId).getOrThrow()) }
                // The dates and the amount are each sent only when they changed; the benefit's id
                // is listed even when neither did.
                actions["Update"]?.forEach { (command, benefit) ->
                    if (model.datesChange(command!!, benefit!!)) api.amendStateBenefitDate(nino, taxYear, benefit.benefitId,
                        StateBenefitsDataModel.AmendStateBenefitDate(command.amendedStartDate ?: benefit.startDate, command.endDate)).getOrThrow()
                    if (model.amountsChange(command, benefit)) api.amendStateBenefitAmount(nino, taxYear, benefit.benefitId,
                        StateBenefitsDataModel.AmendStateBenefitAmount(command.amount!!, command.taxPaid)).getOrThrow()
                    add(benefit.benefitId)
                }
                // Ignoring and unignoring list the correlation id of the answer.
                actions["Ignore"]?.forEach { (_, benefit) -> add(api.ignoreStateBenefit(nino, taxYear, benefit!!.benefitId).getOrThrow().correlationId) }
                actions["Unignore"]?.forEach { (_, benefit) -> add(api.unignoreStateBenefit(nino, taxYear, benefit!!.benefitId).getOrThrow().correlationId) }
            }
        }

    /**
     * Actions go in the order Add, Delete, Update, Ignore, Unignore, the detail updates, then the
     * non-PAYE and other employment income.
     */
    fun processEmploymentChanges(accountId: String, taxYear: String, model: EmploymentsDataModel?) =
        updateRecords(accountId, model?.hasDataMatch(), "PAYE Employments for $taxYear") { nino ->
            val actions = model!!.getEmploymentsMap()
            buildList {
                // A new employment's id comes from amendEmployment; its financial details, student
                // loan benefits and directorship are sent under it only when they hold data.
                actions["Add"]?.forEach { (amendment, _) ->
                    val id = api.amendEmployment(nino, taxYear, amendment!!).getOrThrow()
                    amendment.getEmployment()?.takeIf { it.dataStruct.hasData() }?.let { api.submitFinancialDetails(nino, taxYear, id, it).getOrThrow() }
                    amendment.getStudentLoanBenefits()?.takeIf { it.hasData() }?.let { api.submitStudentLoans(nino, taxYear, id, it).getOrThrow() }
                    amendment.getDirectorship()?.takeIf { it.hasData() }?.let { api.submitDirectorship(nino, taxYear, id, it).getOrThrow() }
                    add(id)
                }
                // Deletions list each request's answer.
                actions["Delete"]?.forEach { (_, employment) -> add(api.deleteEmployment(nino, taxYear, employment!!.employmentId).getOrThrow()) }
                actions["Update"]?.forEach { (amendment, employment) -> add(api.updateEmployment(nino, taxYear, employment!!.employmentId, amendment!!).getOrThrow()) }
                // Ignoring and unignoring list the correlation id of the answer.
                actions["Ignore"]?.forEach { (_, employment) -> add(api.ignoreEmploymentIncome(nino, taxYear, employment!!.employmentId).getOrThrow().correlationId) }
                actions["Unignore"]?.forEach { (_, employment) -> add(api.unignoreEmploymentIncome(nino, taxYear, employment!!.employmentId).getOrThrow().correlationId) }
                actions["UpdateFinancialDetails"]?.forEach { (amendment, employment) ->
                    add(api.submitFinancialDetails(nino, taxYear, employment!!.employmentId, amendment!!.getEmployment()).getOrThrow())
                }
                // Sending null financial details removes the amounts while the employment stays.
                actions["DeleteAmount"]?.forEach { (_, employment) -> add(api.submitFinancialDetails(nino, taxYear, employment!!.employmentId, null).getOrThrow()) }
                actions["UpdateStudentLoanBiK"]?.forEach { (amendment, employment) ->
                    add(api.submitStudentLoans(nino, taxYear, employment!!.employmentId, amendment!!.getStudentLoanBenefits()).getOrThrow())
                }
                actions["UpdateDirectorshipAndDividendInfo"]?.forEach { (amendment, employment) ->
                    add(api.submitDirectorship(nino, taxYear, employment!!.employmentId, amendment!!.getDirectorship()).getOrThrow())
                }
                // The non-PAYE and the other employment income are each sent only when they
                // changed.
                if (model.nonPayeChange()) add(api.submitNonPayeIncome(nino, taxYear, model.getNonPayeAmendment()).getOrThrow())
                if (model.otherIncomeChange()) add(api.submitOtherEmploymentIncome(nino, taxYear, model.getDataOtherEmploymentIncome()).getOrThrow())
            }
        }

    /**
     * A spreadsheet with pension data updates the record; one without deletes it.
     */
    fun syncForeignPensions(accountId: String, taxYear: String, model: ForeignPensionDataModel?) =
        updateRecords(accountId, model?.isMatched(), "Foreign Pensions for $taxYear") { nino ->
            val pensions = model!!.dataPensions.getOrThrow()
            // One request either way, its answer being the only id listed.
            listOf((if (pensions.dataStruct.hasData()) api.updatePensionIncome(nino, taxYear, pensions) else api.removePensionIncome(nino, taxYear)).getOrThrow())
        }

    /**
     * The same update or delete choice, for foreign income.
     */
    fun syncForeignIncomes(accountId: String, taxYear: String, model: ForeignIncomeDataModel?) =
        updateRecords(accountId, model?.isMatched(), "Foreign Income for $taxYear") { nino ->
            val incomes = model!!.dataIncomes.getOrThrow()
            listOf((if (incomes.struct.hasData()) api.updateForeignIncome(nino, taxYear, incomes) else api.deleteForeignIncome(nino, taxYear)).getOrThrow())
        }

    /**
     * The declared charges must exist when they differ from the record; with data they are sent,
     * without it the record is deleted.
     */
    fun syncPensionCharges(accountId: String, taxYear: String, model: PensionChargesDataModel?) =
        updateRecords(accountId, model?.isMatching(), "Pension Charges for $taxYear") { nino ->
            val charges = model!!.declaredCharges()!!
            listOf((if (charges.struct.hasData()) api.updatePensionCharges(nino, taxYear, charges) else api.deletePensionCharges(nino, taxYear)).getOrThrow())
        }

    /**
     * With data the reliefs are sent; without it the record is deleted.
     */
    fun syncPensionReliefs(accountId: String, taxYear: String, model: PensionReliefsDataModel?) =
        updateRecords(accountId, model?.matchesHmrc, "Pension Reliefs for $taxYear") { nino ->
            val reliefs = model!!.sourceData!!
            listOf((if (reliefs.struct.hasData()) api.postPensionRelief(nino, taxYear, reliefs) else api.deletePensionReliefs(nino, taxYear)).getOrThrow())
        }

    /**
     * With data the giving is sent; without it the record is deleted.
     */
    fun syncCharitableGiving(accountId: String, taxYear: String, model: CharitableGivingResult?) =
        updateRecords(accountId, model?.isDataMatch, "Charitable Giving for $taxYear") { nino ->
            val giving = model!!.dataCharitableGiving!!
            listOf((if (giving.hasData()) api.postCharitableGiving(nino, taxYear, giving) else api.deleteCharitableGiving(nino, taxYear)).getOrThrow())
        }

    /**
     * This model is not nullable, so matching is whatever isConsistent gives; a null charge
     * deletes the record.
     */
    fun syncHighIncomeChildBenefit(accountId: String, taxYear: String, model: HighIncomeChildBenefitResult) =
        updateRecords(accountId, model.isConsistent(), "High Income Child Benefit Charges for $taxYear") { nino ->
            val charge = model.dataHighIncomeChildBenefit
            listOf((if (charge != null) api.postHighIncomeChildBenefit(nino, taxYear, charge) else api.deleteHighIncomeChildBenefit(nino, taxYear)).getOrThrow())
        }

    /**
     * A null payment deletes the record; any other value is sent.
     */
    fun applyWinterFuelComparison(accountId: String, taxYear: String, model: WinterFuelComparison) =
        updateRecords(accountId, model.isMatching(), "Winter Fuel Payment Charges for $taxYear") { nino ->
            val payment = model.getDataResult()
            listOf((if (payment != null) api.postWinterFuelPayment(nino, taxYear, payment) else api.deleteWinterFuelPayment(nino, taxYear)).getOrThrow())
        }

    // ── Agents and test support ──

    /** The clients whose states wait to be read again (refreshClients); the client list marks them. */
    val pendingClients: MutableStateFlow<List<ClientSettings>> = MutableStateFlow(emptyList())

    /** The selected agent account's clients, as kept. */
    val agentClients: StateFlow<List<ClientSettings>?> get() = preferences.clients

    /** Where the clients' settings are kept: under the selected agent account. */
    fun clientRepository(): ForeignPropertyViewModel = this

    /**
     * The client is saved against the account given.
     */
    fun saveClientCheckState(client: ClientSettings, account: ActiveAccount) = preferences.saveClientFromSelection(client, account)

    /** Adds or edits a client of the selected agent account. */
    fun saveClient(client: ClientSettings) {
        // Without a selected account the client is not saved.
        clientSelection.value?.let { saveClientCheckState(client, it) }
    }

    /** The agent works on the client; logoutAgentClient (Logout Agent Client) returns to the agent. */
    fun selectAgentClient(name: String) = preferences.setAgentClient(name)

    /** Reads each authorised client's obligations again, one client after another, after [delayMillis]. */
    fun refreshClients(delayMillis: Long = 0) {
        // Nothing happens without a selected account.
        val account = clientSelection.value ?: return
        val clients = preferences.clients.value.orEmpty()
        // Every kept client is marked pending before the refresh starts.
        pendingClients.value = clients
        scope.launch { refreshClientStates(delayMillis, clients, this@ForeignPropertyViewModel, account) }
    }

    /** The agent invites the client to give it authority for the service ("MTD-IT" or "MTD-VAT"). */
    fun inviteClient(client: ClientSettings, service: String) = asAgent { agent, account ->
        if (service == "MTD-IT") return@asAgent InviteAgentItsaLambda(client, this, agent, account).runOn(scope)
        // Any service other than MTD-IT takes the VAT path, which needs the client's MTD-VAT
        // signup; without one nothing is sent.
        val signup = client.findMtdVatSignup() ?: return@asAgent
        api.inviteAgentVat(agent, client.vrn, signup)
            .onSuccess { id ->
                val invited = client.withSignup(service) { it.copy(mtdClientInfo = id) }
                // The invitation id is kept under the service given, the client saved, and then
                // the relationship check is run.
                saveClientCheckState(invited, account)
                linkClientToAgent(agent, invited)
            }.onFailure { forwardError("Failed to post agent VAT invitation request for '${client.name}' : $it") }
    }

    /** Test mode: the test client accepts or rejects the agent's pending invitations. */
    fun answerInvitation(client: ClientSettings, accept: Boolean) = asAgent { agent, _ ->
        api.deleteTestInvitation(agent.asn, accept)
            .onSuccess {
                // Accepting keeps the client as it is; rejecting clears the invitation id of each
                // service the agent holds no authority for.
                val answered = if (accept) client else client.copy(signupDetailMap = client.signupDetailMap.mapValues { (_, detail) ->
                    if (detail.hasAuthority) detail else detail.copy(mtdClientInfo = "")
                })
                linkClientToAgent(agent, answered)
            }.onFailure { forwardError("Failed to ${if (accept) "accept" else "reject"} the invitation for '${client.name}' : $it") }
    }

    /** The agent cancels its pending invitation to the client for the service. */
    fun cancelInvitation(client: ClientSettings, service: String) = asAgent { agent, _ ->
        val id = client.signupDetailMap[service]?.mtdClientInfo.orEmpty()
        // Without an invitation id an error is shown and nothing is sent.
        if (id.isBlank()) return@asAgent showError("No invitation to cancel for '${client.name}'")
        api.cancelInvitation(agent, id)
            .onSuccess { linkClientToAgent(agent, client.withSignup(service) { it.copy(mtdClientInfo = "") }) }
            .onFailure { forwardError("Failed to cancel the invitation for '${client.name}' : $it") }
    }

    /** The agent gives up its authority for the client's service. */
    fun deauthoriseClient(client: ClientSettings, service: String) = asAgent { agent, _ ->
        val detail = client.signupDetailMap[service] ?: return@asAgent
        // The client is named by NI number for MTD-IT and by VRN otherwise.
        val clientId = if (service == "MTD-IT") client.nino else client.vrn
        api.deauthoriseClient(agent, AgentInvitationPayload(listOf(service), detail.clientType, detail.clientIdType, clientId, detail.knownFact))
            .onSuccess { linkClientToAgent(agent, client.withSignup(service) { it.copy(mtdClientInfo = "") }) }
            .onFailure { forwardError("Failed to deauthorise '${client.name}' : $it") }
    }

    /**
     * Records, for each service the client signed up to, whether the agent holds the client's
     * authority (the relationship check), and keeps the client so.
     */
    suspend fun linkClientToAgent(agent: AgentSettings, client: ClientSettings) {
        // Nothing is checked or saved without a selected account.
        val account = clientSelection.value ?: return
        // One relationship request per signed-up service, one after another; hasAuthority is
        // whether each succeeded.
        val checked = client.copy(signupDetailMap = client.signupDetailMap.mapValues { (service, detail) ->
            detail.copy(hasAuthority = api.createRelationship(agent, client, service).isSuccess)
        })
        saveClientCheckState(checked, account)
        // The message shows the client's name and its state as clientStateText gives it.
        showMessage("${checked.name}: ${clientStateText(checked)}")
    }

    /**
     * The action runs only when the selected account has agent settings; otherwise nothing happens
     * and nothing is shown.
     */
    private fun asAgent(action: suspend (AgentSettings, ActiveAccount) -> Unit) {
        val account = clientSelection.value ?: return
        val agent = account.account.agent ?: return
        scope.launch { action(agent, account) }
    }

    /**
     * A service with no entry starts from a default SignupDetail; the changed entry replaces any
     * held.
     */
    private fun ClientSettings.withSignup(service: String, change: (SignupDetail) -> SignupDetail): ClientSettings =
        copy(signupDetailMap = signupDetailMap + (service to change(signupDetailMap[service] ?: SignupDetail())))

    /** Test mode: creates a test individual with the services (as CreateAccountDialog lists them) and adds it as the account worked on. */
    fun createTestIndividual(services: List<String>) {
        // The services are passed as given in the request.
        scope.launch { addTestAccount(api.createIndividualTestUser(TestUserRequest(services)), "individual") }
    }

    /** Test mode: creates a test agent and adds it as the account worked on. */
    fun createTestAgent() {
        // An agent is always created with the agent-services service only.
        scope.launch { addTestAccount(api.createAgentTestUser(TestUserRequest(listOf("agent-services"))), "agent") }
    }

    /**
     * The test user's sign-in details are shown: the tax authority's sign-in asks for them. The
     * account is saved and selected on the main thread, as the accounts dialog does.
     */
    private suspend fun addTestAccount(created: Result<PostResult>, kind: String) = withContext(Dispatchers.Main) {
        // Every value in the answer's object is read as a primitive's content; a value of another
        // kind fails the parse and is reported as a failed creation.
        created.mapCatching { Json.parseToJsonElement(it.bodyText).jsonObject.mapValues { (_, value) -> value.jsonPrimitive.content } }
            .onSuccess { user ->
                val name = user.getValue("userId")
                val arn = user["agentServicesAccountNumber"]
                // A missing NI number or VRN is saved as empty, and agent settings are made only
                // when the answer has an agent services account number.
                preferences.saveAccount(AccountSettings(name, user["nino"].orEmpty(), user["vrn"].orEmpty(), DateFormatter.currentDate(), arn?.let { AgentSettings(it) }))
                preferences.selectAccount(name)
                // The sign-in details end with the NI number, or else the agent services account
                // number, or nothing when neither is present.
                showMessage("Test $kind created: user ID $name, password ${user["password"]}" + (user["nino"] ?: arn)?.let { ", $it" }.orEmpty())
            }.onFailure { forwardError("Failed to create a test $kind : ${it.message}") }
    }

    /** Where the test user's ITSA status is saved. */
    fun getItsaRepository(): ForeignPropertyViewModel = this

    /** Sets the test user's ITSA status for the tax year (test support); the status dialog then shows it. */
    fun saveItsaStatus(nino: String, taxYear: String, status: uk.co.norviria.pcitsabridge.data.IndividualItsaStatus) {
        scope.launch {
            // A taken change reads the ITSA status again through the session manager; a failure
            // posts an error alert.
            api.amendItsaStatus(nino, taxYear, status)
                .onSuccess { showMessage("ITSA status of $nino for $taxYear updated"); sessionManager.loadItsaStatus() }
                .onFailure { showError("Failed updating the ITSA status of $nino : ${it.message}") }
        }
    }

    /** The test business form: the business is created for the test user, and the businesses are read again. */
    fun createTestBusiness(action: UiAction) {
        val account = clientSelection.value ?: return
        scope.launch {
            // A taken business reads the obligations and businesses again; a failure posts an
            // error alert.
            api.saveTestBusiness(account.nino, action.business)
                .onSuccess { showMessage("Test business created for ${account.nino}"); obligationsRefresh.emit(Unit) }
                .onFailure { showError("Failed creating the test business for ${account.nino} : ${it.message}") }
        }
    }

    /**
     * The fraud-prevention header check (the menu's header results): the tax authority's feedback
     * on the headers that the program sent with its requests to [apiName] is shown.
     */
    fun showFPHeaderResults(apiName: String = if (clientSelection.value?.nino.isNullOrBlank()) "vat-api" else "business-details-api") {
        // By default the VAT API is checked for an account without an NI number, the business
        // details API otherwise.
        scope.launch {
            api.sendFraudPreventionFeedback(apiName).mapCatching { response ->
                val text = response.bodyAsText()
                // A non-success status fails the check with the status and the body's text.
                if (!response.status.isSuccess()) throw Exception("${response.status}\n$text")
                val feedback = Json.parseToJsonElement(text).jsonObject
                // Errors come before warnings, one line each as the headers joined by ", ", a
                // colon and the message: an error naming headers a and b with message m gives "a,
                // b: m". The first line gives the answer's code.
                val problems = listOf("errors", "warnings").flatMap { feedback[it]?.jsonArray.orEmpty() }.map { problem ->
                    val headers = problem.jsonObject["headers"]?.jsonArray.orEmpty().joinToString { it.jsonPrimitive.content }
                    "$headers: ${problem.jsonObject["message"]?.jsonPrimitive?.content}"
                }
                (listOf("Fraud prevention headers ($apiName): ${feedback["code"]?.jsonPrimitive?.content}") + problems).joinToString("\n")
            }.onSuccess { showMessage(it) }.onFailure { showError("Fraud prevention header check failed: ${it.message}") }
        }
    }

    // ── Calculations, HMRC Assist, tax-liability adjustments, final declaration ──

    private val taxRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** The tax year's calculations. */
    val taxCalculations: StateFlow<TaxCalculations?> = reading(taxRefresh) { account ->
        if (account.nino.isBlank()) null else api.fetchTaxCalculations(account.nino, account.taxYear()).getOrThrow()
    }

    /**
     * Set by setCalculation; null while no calculation is open.
     */
    private val _individualCalculation = MutableStateFlow<IndividualCalculation?>(null)
    /** The calculation that was opened. */
    val individualCalculation: StateFlow<IndividualCalculation?> = _individualCalculation.asStateFlow()

    /**
     * Set when a report is read, cleared when it is closed.
     */
    private val _calculationWithAssist = MutableStateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?>(null)
    /** The calculation with its HMRC Assist report. */
    val calculationWithAssistFlow: StateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?> = _calculationWithAssist.asStateFlow()

    /**
     * Emitted after the adjustments are sent or deleted.
     */
    private val tlaRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** The tax liability adjustments that the authority holds for the tax year; null where none. */
    val taxLiabilityAdjustments: StateFlow<TaxLiabilityConsolidation.TaxLiabilityAdjustments?> = reading(tlaRefresh) { account ->
        if (account.nino.isBlank()) null
        else api.fetchTaxLiabilityAdjustments(account.nino, account.taxYear()).structOrNull()?.let { TaxLiabilityConsolidation.TaxLiabilityAdjustments(it) }
    }

    /** The tax liability adjustments in the spreadsheets while a screen shows them; a spreadsheet that cannot give them is reported. */
    val taxLiabilityAdjustmentsPrefill: StateFlow<TaxLiabilityConsolidation.TaxLiabilityAdjustments?> =
        businessDataStore.map { store -> store?.let(TaxLiabilityConsolidation::consolidateTaxLiability)?.onFailure { showSourceError("Tax Liability Adjustments", it.message ?: it.toString()) }?.getOrNull() }
            .stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /** The calculations' and adjustments' submission progress. */
    val submissionStates: Flow<SubmissionState> get() = actionEvents

    /**
     * Uses the account passed in, not the selection; the calculations are read again whether or
     * not the trigger was taken.
     */
    fun triggerTaxCalculation(account: ActiveAccount, calculationType: String) {
        scope.launch {
            submit("$calculationType calculation for ${account.taxYear()}") {
                api.triggerCalculation(account.nino, account.taxYear(), calculationType).getOrThrow()
            }
            taxRefresh.emit(Unit)
        }
    }

    fun setCalculation(calculation: TaxCalculations.Calculation?) {
        val account = clientSelection.value
        // Without a calculation or a selected account, the open calculation is cleared at once and
        // nothing is read.
        if (calculation == null || account == null) {
            _individualCalculation.value = null
            return
        }
        scope.launch {
            // A failure leaves the open calculation as it was and posts an error alert.
            api.fetchIndividualCalculation(account.nino, account.taxYear(), calculation.calculationId)
                .onSuccess { _individualCalculation.value = it }
                .onFailure { showError("Failed reading calculation ${calculation.calculationId} : ${it.message}") }
        }
    }

    /** Opens the calculation's HMRC Assist report; null acknowledges the report that was open and closes it. */
    fun setCalculationWithAssist(calculation: TaxCalculations.Calculation?) {
        val account = clientSelection.value
        if (calculation == null || account == null) {
            // The shown report is kept before the value is cleared, so it can still be
            // acknowledged after the screen closes.
            val shown = _calculationWithAssist.value?.second
            _calculationWithAssist.value = null
            // The report is acknowledged only when one was shown and an account is selected; a
            // failed acknowledgement posts an error alert.
            if (shown != null && account != null) scope.launch {
                api.acknowledgeReport(account.nino, shown)
                    .onFailure { showError("Failed acknowledging the HMRC Assist report ${shown.reportId} : ${it.message}") }
            }
            return
        }
        scope.launch {
            // A failure leaves the value as it was and posts an error alert.
            api.fetchAssistReport(account.nino, calculation.calculationId, account.taxYear())
                .onSuccess { _calculationWithAssist.value = calculation to it }
                .onFailure { showError("Failed reading the HMRC Assist report for ${calculation.calculationId} : ${it.message}") }
        }
    }

    /**
     * The selected account's NI number is used with the tax year given; without an account nothing
     * is sent.
     */
    fun postTaxLiabilityAdjustments(taxYear: String, adjustments: TaxLiabilityConsolidation.TaxLiabilityAdjustments) {
        val account = clientSelection.value ?: return
        scope.launch {
            submit("Tax Liability Adjustments for $taxYear") { api.submitTaxLiabilityAdjustments(account.nino, taxYear, adjustments).getOrThrow() }
            // The adjustments are read again whether or not the submission was taken.
            tlaRefresh.emit(Unit)
        }
    }

    /**
     * Uses the NI number given, not the selection's.
     */
    fun deleteTaxLiabilityAdjustments(nino: String, taxYear: String) {
        scope.launch {
            submit("deleting Tax Liability Adjustments for $taxYear") { api.deleteTaxLiabilityAdjustments(nino, taxYear).getOrThrow() }
            tlaRefresh.emit(Unit)
        }
    }

    /** Sends the final declaration of the tax year on its intent-to-finalise calculation; the obligations are read again. */
    fun confirmTaxDeclaration(account: ActiveAccount, taxYear: String, calculationId: String) {
        // Uses the account passed in; afterwards the obligations are read again, taken or not,
        // while the calculations are not.
        scope.launch {
            submit("Final Declaration for $taxYear") { api.submitFinalDeclaration(account.nino, taxYear, calculationId).getOrThrow() }
            // The final declaration obligations are part of niReturnsState, so this refresh shows
            // whether the declaration was received.
            obligationsRefresh.emit(Unit)
        }
    }
}
