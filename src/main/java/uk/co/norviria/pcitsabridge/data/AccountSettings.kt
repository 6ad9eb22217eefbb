package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * One account: an individual with an NI and/or VAT number, or an agent when [agent] is set.
 * Kept in the account's folder as AccountSettings.json, or AccountSettings.dat when encrypted.
 */
@Serializable
data class AccountSettings(
    val name: String,
    val nino: String = "",
    val vrn: String = "",
    val created: String = "",
    val agent: AgentSettings? = null,
    val activeTaxYear: String = "",
    /** Whole days since the Unix epoch when the account was last saved with a NINO. */
    val lastUsedDays: Int = 0,
    val files: List<FilePair> = emptyList(),
    /** Keyed by tax year. */
    val finalReturnConfigs: Map<String, FinalReturnConfig>? = null,
) {
    /** "day:nino", as the user's record keeps recently used NI numbers. */
    val ninoUsageString: String get() = "$lastUsedDays:$nino"
}
