/*
 * Models the VAT obligations answer. Each obligation derives its open state, status text, period,
 * due date text and days until due from its raw fields.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

/** A VAT-registered business's obligations (VAT API, "Retrieve VAT obligations"). */
@Serializable
data class VatObligations(val obligations: List<VatObligation> = emptyList()) {

    @Serializable
    data class VatObligation(
        val start: String,
        val end: String,
        val due: String,
        val status: String,
        val periodKey: String,
        val received: String? = null,
    ) {
        /** "O" is open, "F" fulfilled. */
        val open: Boolean get() = status == "O"
        /**
         * Any status other than "O", unknown ones included, reads as fulfilled.
         */
        val statusDescription: String get() = if (open) "Open" else "Fulfilled"
        val period: String get() = DateFormatter.formatPeriod(start, end)
        val dueBy: String get() = DateFormatter.formatDate(due)
        val dueInDays: Int get() = DateFormatter.daysUntil(due)
    }
}
