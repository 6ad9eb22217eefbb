/*
 * Decodes the authority's financial details for one employment: its submission date, source and
 * ignore date, wrapped around the employment figures.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** An employment's financial details as the tax authority holds them ("Retrieve Employment Financial Details"). */
@Serializable
data class HmrcHeldFinancialDetails(
    val submittedOn: String? = null,
    val source: String? = null,
    val dateIgnored: String? = null,
    val employment: EmploymentFinancials? = null,
) {
    /**
     * Pay, deductions and benefits in kind stay as raw JSON objects, so whatever fields they carry
     * are kept without a typed schema here.
     */
    @Serializable
    data class EmploymentFinancials(
        val offPayrollWorker: Boolean? = null,
        val pay: JsonObject? = null,
        val deductions: JsonObject? = null,
        val benefitsInKind: JsonObject? = null,
    )
}
