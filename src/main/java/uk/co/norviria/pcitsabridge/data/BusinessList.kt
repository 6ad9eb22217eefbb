package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** The response of "List All Businesses". */
@Serializable
data class BusinessList(val listOfBusinesses: List<BusinessSummary> = emptyList())
