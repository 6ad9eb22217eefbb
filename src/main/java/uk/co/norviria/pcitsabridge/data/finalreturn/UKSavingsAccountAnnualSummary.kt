package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** The interest of one UK savings account for a tax year. */
@Serializable
data class UKSavingsAccountAnnualSummary(val taxedUkInterest: Double? = null, val untaxedUkInterest: Double? = null)
