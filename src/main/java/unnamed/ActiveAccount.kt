package unnamed

import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.FilePair

/**
 * The selected account and, for an agent account, its selected client, as CombinedSettingsFlow
 * builds it. What the program works on is the client when there is one, else the account.
 */
data class ActiveAccount(val account: AccountSettings, val client: ClientSettings?) {
    /** An agent account, the only kind that clients are saved under. */
    val isReady: Boolean get() = account.agent != null

    val files: List<FilePair> get() = client?.files ?: account.files

    /** For log lines: the account's name, then the client's when one is selected. */
    val label: String get() = if (client != null) "${account.name} / ${client.name}" else account.name

    fun filePairs(): List<FilePair> = files

    fun taxYear(): String = client?.activeTaxYear ?: account.activeTaxYear

    /**
     * The NI number that is worked on. AgentNameFlow hands it on as AccountManager.taxYear, which
     * VatFileLoader reads as the NINO that the loaded rows must carry.
     */
    fun agentName(): String = client?.nino ?: account.nino

    val isAgent: Boolean get() = account.agent != null

    /** The NI and VAT numbers that are worked on: the client's for an agent with a client selected. */
    val nino: String get() = client?.nino ?: account.nino
    val vrn: String get() = client?.vrn ?: account.vrn

    /** The agent's reference number; null for an individual. */
    val agentRef: String? get() = account.agent?.asn

    /** The signed-in account; tokens are saved under its name. */
    fun profile(): AccountSettings = account
}
