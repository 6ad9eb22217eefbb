/*
 * Models the ITSA status answer: one element per tax year, each with its status details.
 * statusList and detailList give the same lists under other names.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** An individual's Income Tax Self Assessment status by tax year (ITSA Status API). */
@Serializable
data class IndividualItsaStatus(val itsaStatuses: List<ItsaStatusElement> = emptyList()) {

    val statusList: List<ItsaStatusElement> get() = itsaStatuses

    @Serializable
    data class ItsaStatusElement(val taxYear: String = "", val itsaStatusDetails: List<StatusDetail> = emptyList()) {
        val detailList: List<StatusDetail> get() = itsaStatusDetails

        /**
         * Answers only for the name "taxYear", and gives null there when the year is empty; every
         * other name gives null.
         */
        fun getDataValue(name: String): String? = if (name == "taxYear") taxYear.ifEmpty { null } else null
    }

    @Serializable
    data class StatusDetail(
        val submittedOn: String = "",
        val status: String = "",
        val statusReason: String? = null,
        val businessIncome2YearsPrior: Double? = null,
    )
}
