/*
 * Answers queries over serialisable return-tracking state, whose return details are grouped by a
 * description key: whether anything falls due soon, which details to show for one key, and whether
 * all its returns are fulfilled. A null map or a missing key gives false or an empty list.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.Serializable
import unnamed.DateFormatter

@Serializable
data class NiReturnsState(
    val businessData: BusinessData? = null,
    val foreignPropertyDetails: List<ForeignPropertyDetail>? = null,
    val bsToIEReturnDetails: Map<String, List<IEReturnDetail>>? = null,
    val finalObligations: FinalDeclarationObligations? = null,
) {
    /**
     * Only an upper bound is checked, so overdue entries also count, while entries whose dates
     * cannot be parsed are skipped.
     */
    fun dueInDays(days: Int): Boolean {
        val deadline = Clock.System.now().plus(days.toDuration(DurationUnit.DAYS))
        val ieReturnDue = bsToIEReturnDetails
            ?.values
            ?.flatten()
            ?.any { detail ->
                val due = DateFormatter.parseIsoInstant(detail.dueByIso)
                due != null && !detail.isFulfilled() && due < deadline
            } ?: false
        val finalObligationDue = finalObligations
            ?.obligations
            ?.any { obligation ->
                val due = DateFormatter.parseIsoInstant(obligation.dueDate)
                due != null && due < deadline
            } ?: false
        return (ieReturnDue || finalObligationDue)
    }

    // Latest fulfilled return followed by earliest open return; either may be null
    fun getIEDetailsToShow(uniqueDescription: String?): List<IEReturnDetail?> {
        // A missing key leaves this empty; otherwise it always holds exactly two slots, fulfilled
        // first, then open.
        val toShow = mutableListOf<IEReturnDetail?>()
        bsToIEReturnDetails
            ?.get(uniqueDescription)
            ?.let { list ->
                toShow.add(
                    list.filter { it.isFulfilled() }
                        .maxByOrNull { DateFormatter.isoToLong(it.periodEndIso) }
                )
                toShow.add(
                    list.filter { it.isOpen() }
                        .minByOrNull { DateFormatter.isoToLong(it.periodEndIso) }
                )
            }
        return toShow
    }

    /**
     * An empty list for the key gives true, because all() holds when there are no items.
     */
    fun allQuartersFulfilled(uniqueDescription: String): Boolean {
        return bsToIEReturnDetails
            ?.get(uniqueDescription)
            ?.let { listIeDetails ->
                listIeDetails.all { it.isFulfilled() }
            }
            ?: false
    }
}
