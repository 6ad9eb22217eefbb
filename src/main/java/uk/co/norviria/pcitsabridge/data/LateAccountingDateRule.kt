package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** Whether the late accounting date rule applies to a business for a tax year (Business Details API). */
@Serializable
data class LateAccountingDateRule(val disapply: Boolean = false, val eligible: Boolean = false)
