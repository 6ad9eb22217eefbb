/*
 * Holds one agent's client: its identifiers, data files, final return choices, signups to Income
 * Tax and VAT, and the obligations last read for the client list. The signup lookups read the map
 * by service key, and keyData wraps the identifiers used for requests.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * One client of an agent account, kept in its own folder under the agent's account folder as
 * ClientSettings.json, or ClientSettings.dat when encrypted.
 */
@Serializable
data class ClientSettings(
    val name: String,
    val nino: String = "",
    val vrn: String = "",
    val activeTaxYear: String = "",
    val lastUsedDays: Int = 0,
    val files: List<FilePair> = emptyList(),
    /** Keyed by tax year. */
    val finalReturnConfigs: Map<String, FinalReturnConfig>? = null,
    /** Keyed by service, "MTD-IT" or "MTD-VAT". */
    val signupDetailMap: Map<String, SignupDetail> = emptyMap(),
    /** The client's obligations as last read, for the agent's client list; with the day (epoch days) they were read. */
    val niState: NiReturnsState? = null,
    val niStateLastChecked: Int = 0,
    val vatState: VatAccountState? = null,
) {
    /**
     * Built anew on each read, so it always follows the current nino and vrn.
     */
    val keyData: KeyData get() = KeyData(nino, vrn)

    /** The client's signup to Income Tax (MTD-IT) or to VAT (MTD-VAT); null where there is none. */
    fun findMtdItSignup(): SignupDetail? = signupDetailMap["MTD-IT"]
    fun findMtdVatSignup(): SignupDetail? = signupDetailMap["MTD-VAT"]

    /** "day:nino", as the user's record keeps recently used NI numbers. */
    val ninoUsageString: String get() = "$lastUsedDays:$nino"
}
