/*
 * Decodes the authority's state benefits list, which is split into its own group and a
 * customer-added group. allBenefits flattens both into one list in which each benefit carries its
 * group's name. Either group may be absent, and the authority's benefits come first.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** An individual's state benefits for a tax year, HMRC-held and customer-added ("List State Benefits"). */
@Serializable
data class StateBenefits(
    val stateBenefits: BenefitGroups? = null,
    val customerAddedStateBenefits: BenefitGroups? = null,
) {
    /** Every benefit, each carrying the name of the group it is listed under. */
    fun allBenefits(): List<StateBenefit> = listOfNotNull(stateBenefits, customerAddedStateBenefits).flatMap { it.all() }

    /**
     * Some benefit kinds decode as lists and others as a single benefit, as each field is
     * declared; every field is optional.
     */
    @Serializable
    data class BenefitGroups(
        val incapacityBenefit: List<StateBenefit>? = null,
        val statePension: StateBenefit? = null,
        val statePensionLumpSum: StateBenefit? = null,
        val employmentSupportAllowance: List<StateBenefit>? = null,
        val jobSeekersAllowance: List<StateBenefit>? = null,
        val bereavementAllowance: StateBenefit? = null,
        val otherStateBenefits: StateBenefit? = null,
    ) {
        /**
         * Each benefit is copied with benefitType set from the field it came from, overriding any
         * decoded value. The order is incapacity, state pension, lump sum, employment support,
         * jobseekers, bereavement, then other. Example: two incapacityBenefit entries and a
         * statePension give three benefits, the first two typed incapacityBenefit.
         */
        fun all(): List<StateBenefit> =
            incapacityBenefit.orEmpty().map { it.copy(benefitType = "incapacityBenefit") } +
                listOfNotNull(statePension?.copy(benefitType = "statePension"), statePensionLumpSum?.copy(benefitType = "statePensionLumpSum")) +
                employmentSupportAllowance.orEmpty().map { it.copy(benefitType = "employmentSupportAllowance") } +
                jobSeekersAllowance.orEmpty().map { it.copy(benefitType = "jobSeekersAllowance") } +
                listOfNotNull(bereavementAllowance?.copy(benefitType = "bereavementAllowance"), otherStateBenefits?.copy(benefitType = "otherStateBenefits"))
    }
}
