/*
 * Models the calculation list for a tax year, with one summary entry per calculation.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** An individual's self-assessment tax calculations for a tax year (Individual Calculations API, "List"). */
@Serializable
data class TaxCalculations(val calculations: List<Calculation> = emptyList()) {

    /**
     * Only calculationId has no default, so an entry without it fails to parse; the amount and
     * dates may be null.
     */
    @Serializable
    data class Calculation(
        val calculationId: String,
        val calculationTimestamp: String = "",
        val calculationType: String = "",
        val calculationOutcome: String = "",
        val liabilityAmount: Double? = null,
        val fromDate: String? = null,
        val toDate: String? = null,
    )
}
