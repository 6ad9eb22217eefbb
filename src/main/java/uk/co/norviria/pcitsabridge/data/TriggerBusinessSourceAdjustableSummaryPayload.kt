/*
 * Builds the request body that starts an adjustable summary: the accounting period's start and end
 * dates, the type of business and the business id, all of them required.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** The request that starts a business source adjustable summary (BSAS API, "Trigger"). */
@Serializable
data class TriggerBusinessSourceAdjustableSummaryPayload(
    val accountingPeriod: AccountingPeriod,
    val typeOfBusiness: String,
    val businessId: String,
) {
    @Serializable
    data class AccountingPeriod(val startDate: String, val endDate: String)
}
