/*
 * Keeps a client's last-read VAT obligations and picks out the ones its summary shows.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** What a client's summary shows of its VAT account: its obligations as last read. */
@Serializable
data class VatAccountState(val vatObs: VatObligations? = null) {
    /** The latest fulfilled obligation, then the earliest open one; either may be absent. */
    val obligationsToShow: List<VatObligations.VatObligation>
        get() {
            // Ends compare as text. With "2024-03-31" and "2024-06-30" fulfilled and "2024-09-30"
            // open, the result is the June obligation, then the September one.
            val list = vatObs?.obligations.orEmpty()
            return listOfNotNull(
                list.filter { !it.open }.maxByOrNull { it.end },
                list.filter { it.open }.minByOrNull { it.end },
            )
        }
}
