/*
 * Holds the selected account and an optional client, and answers for whoever is worked on: its
 * files, tax year, NI and VAT numbers, and names. Each of these prefers the client's value when a
 * client is selected. Several members exist as both a property and a function with the same
 * result, and the JvmName annotations stop those pairs' JVM signatures from clashing. It also
 * derives the licence's trial label and the offline state from the fields the app model fills in.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.FilePair

/**
 * The selected account and, for an agent account, its selected client, as CombinedSettingsFlow
 * builds it. What the program works on is the client when there is one, else the account.
 * The app model adds whether the tax authority's authority is held for it, and the signed-in
 * user's licence: its subscription status and whether it is a valid paid plan.
 */
data class ActiveAccount(
    val account: AccountSettings,
    val client: ClientSettings?,
    val isAuthorised: Boolean = false,
    val subscriptionStatus: String? = null,
    val hasValidPlan: Boolean = false,
) {
    /**
     * The client's files when a client is selected, otherwise the account's.
     */
    val files: List<FilePair> get() = client?.files ?: account.files

    /** For log lines: the account's name, then the client's when one is selected. */
    val label: String get() = if (client != null) "${account.name} / ${client.name}" else account.name

    /**
     * Returns the same list as files.
     */
    fun filePairs(): List<FilePair> = files

    /**
     * The client's active tax year takes priority over the account's.
     */
    fun taxYear(): String = client?.activeTaxYear ?: account.activeTaxYear

    /**
     * The NI number that is worked on. NinoFlow hands it on as AccountManager.nino, which
     * VatFileLoader reads as the NINO that the loaded rows must carry.
     */
    fun nino(): String = client?.nino ?: account.nino

    /**
     * True for any account with agent settings, whether or not a client is selected.
     */
    val isAgent: Boolean get() = account.agent != null

    /** The NI and VAT numbers that are worked on: the client's for an agent with a client selected. */
    val nino: String get() = client?.nino ?: account.nino
    /**
     * The client's VAT number when a client is selected, otherwise the account's.
     */
    val vrn: String get() = client?.vrn ?: account.vrn

    /** The agent's reference number; null for an individual. */
    val agentRef: String? get() = account.agent?.asn

    /** The signed-in account; tokens are saved under its name. */
    fun profile(): AccountSettings = account

    /** The client's stored settings, for an agent with a client selected. */
    val clientSettings: ClientSettings? get() = client

    /** The name that accounts are selected and saved by. */
    val accountId: String get() = account.name
    /**
     * Renamed on the JVM because the accountId property's getter already takes the name
     * getAccountId.
     */
    @JvmName("accountIdOf")
    fun getAccountId(): String = accountId

    /**
     * The property form of taxYear(), following the same client-first rule.
     */
    val taxYear: String get() = taxYear()

    /** Who is worked on: the client's name for an agent with a client selected, else the account's. */
    val displayName: String get() = client?.name ?: account.name
    /**
     * Unlike the displayName property, this adds an id in brackets: the NI number, or the VAT
     * number when the NI number is blank. With a client selected, the client's name and id are
     * used.
     */
    fun displayName(): String = if (client != null) "${client.name} (${client.nino.ifBlank { client.vrn }})" else "${account.name} (${account.nino.ifBlank { account.vrn }})"

    /** The account's own name, with the client's for an agent. */
    val accountLabel: String get() = label

    /** The NI number, or the VAT number where there is none. */
    val taxpayerId: String? get() = nino.ifBlank { vrn }.ifBlank { null }

    /**
     * The isAgent property's JVM getter is already named isAgent, so this function takes another
     * JVM name.
     */
    @JvmName("agentAccount")
    fun isAgent(): Boolean = isAgent
    /**
     * Returns the signed-in account, as profile() does.
     */
    fun agent(): AccountSettings = account

    /**
     * The licence's trial, as Home shows it: without a valid paid plan an NI number's quarters 1
     * to 3 are free; an early adopter's first year is free. Blank otherwise.
     */
    fun trialStatus(): String? = when {
        // No status or no NI number means no trial label, even without a valid plan.
        subscriptionStatus == null || nino.isBlank() -> null
        // Checked before the plan, so an early adopter keeps this label whether or not the plan is
        // valid.
        subscriptionStatus == "Free Early Adopter" -> subscriptionStatus
        // Example: status "Active", an NI number and no valid paid plan give "Free Trial".
        !hasValidPlan -> "Free Trial"
        else -> null
    }

    /** VAT reporting is free: "VAT" for an account with a VAT number. */
    fun vatFreeStatus(): String? = if (vrn.isNotBlank()) "VAT" else null

    /** Without the tax authority's authority nothing can be read from it. */
    fun isOffline(): Boolean = !isAuthorised
}
