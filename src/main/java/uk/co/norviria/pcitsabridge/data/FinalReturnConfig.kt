package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * The sections chosen for one tax year's final return; null counts as not chosen.
 */
@Serializable
data class FinalReturnConfig(
    val savingsIncome: Boolean? = null,
    val payeEmployment: Boolean? = null,
    val ukDividends: Boolean? = null,
    val statePension: Boolean? = null,
    val foreignPensions: Boolean? = null,
    val foreignIncome: Boolean? = null,
    val partnerIncome: Boolean? = null,
    val foreignDividends: Boolean? = null,
    val privatePensionCharges: Boolean? = null,
    val pensionReliefs: Boolean? = null,
    val cis: Boolean? = null,
    val charitableGiving: Boolean? = null,
    val capitalGains: Boolean? = null,
    val studentLoan: Boolean? = null,
    val marriageAllowance: Boolean? = null,
    val voluntaryClass2NI: Boolean? = null,
    val highIncomeChildBenefit: Boolean? = null,
    val winterFuelPayment: Boolean? = null,
)
