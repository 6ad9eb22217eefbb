package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** One state benefit; benefitType is the name it is listed under ("incapacityBenefit" and so on). */
@Serializable
data class StateBenefit(
    val benefitType: String = "",
    val benefitId: String = "",
    val startDate: String = "",
    val endDate: String? = null,
    val dateIgnored: String? = null,
    val submittedOn: String? = null,
    val amount: Double? = null,
    val taxPaid: Double? = null,
    val createdBy: String? = null,
    val amountBeforeTax: Double? = null,
)
