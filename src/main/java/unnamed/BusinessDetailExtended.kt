/*
 * Holds one business detail together with its accounting type and, when present, its periods of
 * account and its late accounting date rule.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

data class BusinessDetailExtended(
    val businessDetail: BusinessDetail,
    val accountingType: String,
    val periodsOfAccount: PeriodsOfAccount?,
    val lateAcDateRule: LateAccountingDateRule?
)
