/*
 * Models the VAT payments answer: each payment's amount, which defaults to zero, and the date it
 * was received when given.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** VAT payments received over a date range (VAT API, "Retrieve VAT payments"). */
@Serializable
data class VatPayments(val payments: List<Payment> = emptyList()) {

    @Serializable
    data class Payment(val amount: Double = 0.0, val received: String? = null)
}
