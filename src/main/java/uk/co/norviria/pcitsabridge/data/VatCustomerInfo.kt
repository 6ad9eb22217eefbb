/*
 * Models VAT customer information, and reaches its nested approved information, where every level
 * may be absent, through two shortcuts.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A VAT registration's details (VAT API, "Retrieve VAT customer information"). */
@Serializable
data class VatCustomerInfo(val approvedInformation: ApprovedInformation? = null) {

    /**
     * Gives empty text when any level on the way to the registration date is missing.
     */
    val regDate: String get() = approvedInformation?.customerDetails?.effectiveRegistrationDate ?: ""
    val flatRateScheme: FlatRateScheme? get() = approvedInformation?.flatRateScheme

    @Serializable
    data class ApprovedInformation(val customerDetails: CustomerDetails? = null, val flatRateScheme: FlatRateScheme? = null)

    @Serializable
    data class CustomerDetails(val effectiveRegistrationDate: String? = null)

    /**
     * The API's "FRSCategory" key is read into category.
     */
    @Serializable
    data class FlatRateScheme(@SerialName("FRSCategory") val category: String = "", val startDate: String = "") {
        val categoryDescription: String get() = category
    }
}
