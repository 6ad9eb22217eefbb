package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** A business created for a sandbox test user (Self Assessment Test Support API). */
@Serializable
data class TestBusiness(
    val typeOfBusiness: String,
    val tradingName: String? = null,
    val firstAccountingPeriodStartDate: String? = null,
    val firstAccountingPeriodEndDate: String? = null,
    val accountingType: String? = null,
    val commencementDate: String? = null,
    val businessAddressLineOne: String? = null,
    val businessAddressCountryCode: String? = null,
)
