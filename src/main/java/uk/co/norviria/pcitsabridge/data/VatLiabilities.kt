/*
 * Models the liabilities answer; each liability formats its tax period for display through
 * DateFormatter.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

/** VAT liabilities over a date range (VAT API, "Retrieve VAT liabilities"). */
@Serializable
data class VatLiabilities(val liabilities: List<Liability> = emptyList()) {

    /**
     * Only originalAmount always has a number; the outstanding amount and due date may be absent.
     */
    @Serializable
    data class Liability(
        val taxPeriod: TaxPeriod? = null,
        val type: String = "",
        val originalAmount: Double = 0.0,
        val outstandingAmount: Double? = null,
        val due: String? = null,
    ) {
        /**
         * A liability without a tax period shows "-" instead of a formatted period.
         */
        val period: String get() = taxPeriod?.let { DateFormatter.formatPeriod(it.from, it.to) } ?: "-"
    }

    @Serializable
    data class TaxPeriod(val from: String, val to: String)
}
