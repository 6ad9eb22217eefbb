package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** The state benefits tab's model: here the request bodies that the client sends for it. */
class StateBenefitsDataModel {

    /** "Add a Custom State Benefit". */
    @Serializable
    data class CreateStateBenefit(val benefitType: String, val startDate: String, val endDate: String? = null)

    /** "Amend a Custom State Benefit". */
    @Serializable
    data class AmendStateBenefitDate(val startDate: String, val endDate: String? = null)

    /** "Amend State Benefit Amounts". */
    @Serializable
    data class AmendStateBenefitAmount(val amount: Double, val taxPaid: Double? = null)
}
