/*
 * Models an individual's final declaration obligations. Each obligation turns its raw date strings
 * into display text through DateFormatter and works out its tax year from the period end.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import unnamed.DateFormatter

/** The final declaration (crystallisation) obligations of an individual (Obligations API). */
@Serializable
data class FinalDeclarationObligations(val obligations: List<Obligation> = emptyList()) {

    /**
     * Returns the list as parsed; it is empty when the answer had none.
     */
    fun allObligations(): List<Obligation> = obligations

    /**
     * Every field defaults, so a partial answer still parses. The tax year falls back to empty
     * text when the period end cannot be read.
     */
    @Serializable
    data class Obligation(
        val periodStartDate: String = "",
        val periodEndDate: String = "",
        val dueDate: String = "",
        val status: String = "",
        val receivedDate: String? = null,
        @SerialName("periodKey") val period_key: String? = null,
    ) {
        val period: String get() = DateFormatter.formatPeriod(periodStartDate, periodEndDate)
        val dueBy: String get() = DateFormatter.formatDate(dueDate)

        /** The tax year that the declaration is for, as "2024-25". */
        val taxYear: String get() = runCatching { DateFormatter.taxYearOf(periodEndDate) }.getOrDefault("")

        /** The declaration was received ("F" in older answers). */
        val fulfilled: Boolean get() = status == "fulfilled" || status == "F"
    }
}
