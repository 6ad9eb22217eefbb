/*
 * Keeps the signed-in user, login data, per-account tokens and the last ITSA status as state flows
 * that screens collect, and keeps the API client in step with them. login configures the client
 * and publishes the session. connect runs the browser authorisation in a background job, and the
 * tokens arrive through saveTokens during that wait. useTokensOf and disconnect switch the
 * client's tokens, and close clears everything. The authorised set is updated asynchronously from
 * the token map by a collector launched in scope at construction. Activity messages go out on a
 * shared flow.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import uk.co.norviria.LoginData
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus

/**
 * The session that the app model holds: the user signed in to the program's own backend, the
 * accounts (through [settingsRepository]), the tax authority's authority held for each account
 * (its tokens, which the API client hands back through [saveTokens]), and the account's ITSA status
 * for the status dialog.
 */
class SessionManager(
    val settingsRepository: AccountManager,
    private val api: BusinessDetailsClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    object ProductKey {
        /** The program's version, sent in Gov-Vendor-Version. */
        fun value(): String = "1.0.0"
    }

    /**
     * Written only by login and close. Screens see the read-only view below.
     */
    private val _userSession = MutableStateFlow<UserSession?>(null)
    /** The signed-in user; null until sign-in and after log out. */
    val userSession: StateFlow<UserSession?> = _userSession.asStateFlow()

    private val _loginData = MutableStateFlow<LoginData?>(null)
    val loginData: StateFlow<LoginData?> = _loginData.asStateFlow()

    /**
     * An extra buffer of 16 lets tryEmit, which never suspends, succeed while collectors lag by up
     * to 16 items. Beyond that, tryEmit returns false and the item is lost. With no collector at
     * all, items are not kept.
     */
    private val _activityItems = MutableSharedFlow<ActivityItem>(extraBufferCapacity = 16)
    /** What the session is doing or what went wrong with it, for the activity overlay. */
    val activityItems: SharedFlow<ActivityItem> = _activityItems.asSharedFlow()

    /** Masked tokens (refresh, access) by account name, as the API client hands them back. */
    private val tokens = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())
    /** The names of the accounts that the tax authority's authority is held for. */
    val authorised: StateFlow<Set<String>> = MutableStateFlow(emptySet<String>()).also { flow ->
        scope.launch { tokens.collect { map -> flow.value = map.filterValues { it.second.isNotEmpty() }.keys } }
    }.asStateFlow()

    /**
     * Null means nothing has been read yet or clearItsaStatus was called. A failed read is kept as
     * a failed Result so that the dialog can show the error.
     */
    private val _itsaStatusResult = MutableStateFlow<Result<IndividualItsaStatus>?>(null)
    /** The ITSA status last read for the active account, for the status dialog. */
    val itsaStatusResult: StateFlow<Result<IndividualItsaStatus>?> = _itsaStatusResult.asStateFlow()

    /**
     * The pending authorisation job. connect, cancelAuthorisation, disconnect and close all cancel
     * it first, so only one browser wait runs at a time.
     */
    private var authorising: Job? = null

    private val _authorisationUrl = MutableStateFlow<String?>(null)
    /** The address that the browser was sent to while the authority is waited for; null otherwise. */
    val authorisationUrl: StateFlow<String?> = _authorisationUrl.asStateFlow()

    /** Signs the user in to the backend; the login configuration then goes to the API client. */
    suspend fun login(userLogin: UserLogin): Result<UserSession> =
        UserSession.login(userLogin).map { (session, loginData) ->
            api.configure(loginData.loginData)
            // The client is configured before the session is published, so collectors that react
            // to a non-null session find the client ready.
            _loginData.value = loginData
            _userSession.value = session
            // Hands the new session the saved accounts and the listed agent clients.
            session.mergeNinos(settingsRepository.accounts.value, settingsRepository.listAgentClients())
            session
        }.onFailure {
            Log.e("Sign-in failed: ${it.message}")
            _activityItems.tryEmit(ActivityItem("Sign-in failed: ${it.message}", ActivityItem.Severity.ERROR))
        }

    /** Logs the user out: the session and every account's authority are dropped. */
    fun close() {
        // Cancelling first means a pending authorisation is not left waiting on the browser after
        // log out.
        authorising?.cancel()
        _userSession.value?.close()
        _userSession.value = null
        _loginData.value = null
        // Emptying the map also empties authorised, through the collector started at construction.
        tokens.value = emptyMap()
        // Leaves the client with empty tokens and an empty account name.
        useTokensOf(null)
    }

    /** The API client's token callback: the tokens of the account that was authorised or refreshed. */
    fun saveTokens(name: String, refreshToken: String, accessToken: String) {
        // The client works with the selected account's tokens from now on. It takes them before
        // they are published: publishing starts the reads, and a new token rebuilds the client.
        if (settingsRepository.selection.value?.account?.name == name) {
            api.updateTokens("", refreshToken, accessToken, name)
        }
        // Replaces any earlier pair stored under the same name. A non-empty access token is what
        // puts the name into authorised.
        tokens.update { it + (name to (refreshToken to accessToken)) }
    }

    /** Points the API client at the account's tokens, or at none. */
    fun useTokensOf(account: AccountSettings?) {
        // With a null account, or one that has no stored tokens, both tokens are empty strings. An
        // account that was never authorised still passes its own name to the client, together with
        // empty tokens.
        val (refresh, access) = account?.let { tokens.value[it.name] } ?: ("" to "")
        api.updateTokens("", refresh, access, account?.name ?: "")
    }

    fun selectAccount(accountId: String) {
        settingsRepository.selectAccount(accountId)
    }

    fun updateAccountSettings(settings: AccountSettings) {
        settingsRepository.saveAccount(settings)
    }

    /** Reads the accounts again from their folders. */
    fun refresh() {
        // Hands initialize the part of appId after its first '='. If appId has no '=',
        // substringAfter returns the whole string.
        settingsRepository.initialize(settingsRepository.appId.substringAfter('='))
    }

    /**
     * Asks the tax authority for authority over the active account in the browser; the client
     * hands the tokens back through [saveTokens]. With [reauthorise] false an account that holds
     * authority is left as it is.
     */
    fun connect(reauthorise: Boolean) {
        // Does nothing when no account is selected.
        val account = settingsRepository.selection.value ?: return
        // authorised follows tokens asynchronously, so a token saved a moment ago may not count
        // yet.
        if (!reauthorise && account.account.name in authorised.value) return
        // Cancelling the earlier wait triggers its completion handler, which clears the address.
        authorising?.cancel()
        authorising = scope.launch {
            val url = api.buildAuthorizationUrl(account)
            // Published before the wait, so the prompt can show the address while getAuthorization
            // suspends.
            _authorisationUrl.value = url
            api.getAuthorization(account, url)
                .onSuccess {
                    // Points the client at whatever tokens saveTokens stored for this account.
                    useTokensOf(account.account)
                    _activityItems.emit(ActivityItem("HMRC authority granted for ${account.label}", ActivityItem.Severity.INFO))
                }
                .onFailure { _activityItems.emit(ActivityItem("HMRC authorisation failed: ${it.message}", ActivityItem.Severity.ERROR)) }
            // Clears the address on a normal finish. The completion handler clears it again, which
            // also covers cancellation and thrown errors.
            _authorisationUrl.value = null
        }.also { job -> job.invokeOnCompletion { _authorisationUrl.value = null } }
    }

    /** Stops waiting for the browser. */
    fun cancelAuthorisation() {
        authorising?.cancel()
    }

    /** Drops the authority held for the active account (reset HMRC authority). */
    fun disconnect() {
        authorising?.cancel()
        // With no selection nothing is dropped, although the pending authorisation has already
        // been cancelled.
        val name = settingsRepository.selection.value?.account?.name ?: return
        tokens.update { it - name }
        useTokensOf(null)
    }

    /** Reads the ITSA status of the active account's NI number for the tax year. */
    suspend fun loadItsaStatus() {
        val account = settingsRepository.selection.value ?: return
        // Any throw in the block becomes a failed Result, whether from a non-OK status or a
        // decoding error. For example, a 404 stores a failure whose message is the status, a line
        // break, then the body.
        _itsaStatusResult.value = api.getItsaStatus(account.nino, account.taxYear()).mapCatching { response ->
            val text = response.bodyAsText()
            // The body is read before the status check so that the error message can include it.
            if (response.status != HttpStatusCode.OK) throw Exception("${response.status}\n$text")
            json.decodeFromString(IndividualItsaStatus.serializer(), text)
        }
    }

    fun clearItsaStatus() {
        _itsaStatusResult.value = null
    }

    /**
     * Ignores unknown keys, so extra fields in the status response do not fail decoding. It is
     * initialised during construction, before any call to loadItsaStatus.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
