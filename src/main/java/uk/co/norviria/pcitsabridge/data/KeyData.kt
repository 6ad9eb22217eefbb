package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * The identifiers that HMRC requests for a taxpayer are made with.
 */
@Serializable
data class KeyData(val nino: String = "", val vrn: String = "")
