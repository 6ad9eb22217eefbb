package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** The businesses of the NI number that is worked on: their list and each one's details by businessId. */
@Serializable
data class BusinessData(
    val keyData: KeyData,
    val summaries: List<BusinessSummary>? = null,
    val detailMap: Map<String, BusinessDetail> = emptyMap(),
)
