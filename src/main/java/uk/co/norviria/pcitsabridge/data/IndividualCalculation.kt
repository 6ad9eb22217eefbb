/*
 * Models a full calculation. The metadata is typed, while inputs, calculation and messages are
 * kept as raw JSON objects rather than mapped to classes, each null when the answer lacks it.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One self-assessment tax calculation in full (Individual Calculations API, "Retrieve"): its
 * metadata, and the inputs, calculation and messages as the API gives them.
 */
@Serializable
data class IndividualCalculation(
    val metadata: Metadata,
    val inputs: JsonObject? = null,
    val calculation: JsonObject? = null,
    val messages: JsonObject? = null,
) {
    /**
     * Only calculationId has no default, so an answer without it fails to parse.
     */
    @Serializable
    data class Metadata(
        val calculationId: String,
        val taxYear: String = "",
        val calculationTimestamp: String = "",
        val calculationType: String = "",
        val periodFrom: String? = null,
        val periodTo: String? = null,
    )
}
