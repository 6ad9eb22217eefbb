/*
 * Models a business's periods of account answer: a flag, the start and end date pairs when given,
 * and the submission time.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** A business's periods of account for a tax year (Business Details API). */
@Serializable
data class PeriodsOfAccount(
    val periodsOfAccount: Boolean = false,
    val periodsOfAccountDates: List<PeriodDates>? = null,
    val submittedOn: String? = null,
) {
    @Serializable
    data class PeriodDates(val startDate: String, val endDate: String)
}
