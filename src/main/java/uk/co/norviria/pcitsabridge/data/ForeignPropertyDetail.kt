package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import unnamed.HmrcValidation

/**
 * One foreign property of a business (Property Business API, foreign property details). A
 * property without an id has not been created yet.
 */
@Serializable
data class ForeignPropertyDetail(
    val propertyId: String? = null,
    val propertyName: String = "",
    val countryCode: String = "",
    val endDate: String? = null,
    val endReason: String? = null,
) {
    /** The country's name, from its three-letter code. */
    val country: String get() = HmrcValidation.countryNameForAlpha3(countryCode)
}
