package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * One business of an individual, as the business list gives it (Business Details API, "List All
 * Businesses"). tradingType is not sent by the API and stays empty unless set.
 */
@Serializable
data class BusinessSummary(
    val typeOfBusiness: String,
    val businessId: String,
    val tradingName: String = "",
    val tradingType: String = "",
) {
    /** Names the business among the account's others: its type, then its trading name or id. */
    val uniqueDescription: String get() = "${typeOfBusiness}_${tradingName.ifEmpty { businessId }}"
}
