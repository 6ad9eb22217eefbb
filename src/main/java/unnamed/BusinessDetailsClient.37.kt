package unnamed

import java.util.concurrent.CopyOnWriteArrayList

class BusinessDetailsClient(
    private val settingsStore: SettingsStore,
    private val tokenProvider: AuthSession,
    private val logger: (String, String, String) -> Unit,
) {

    /**
     * Copy-on-write list lets readers iterate a stable snapshot while other threads add entries.
     */
    private val timestamps: CopyOnWriteArrayList<Long> = CopyOnWriteArrayList()

    private val state: ClientState = ClientState()

    private var accessToken: String = ""

    private var refreshToken: String = ""

    private var pendingEmail: String? = null

    companion object
}
