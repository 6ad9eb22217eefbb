/*
 * Extends a business detail with its accounting type, period of account and late-date rule, each
 * looked up by the detail's businessId in its own map.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

internal class DetailMapCombiner {
    suspend operator fun invoke(
        detail: BusinessDetail?,
        accountingTypes: Map<String, String>?,
        periodsMap: Map<String, PeriodsOfAccount>?,
        lateDatesMap: Map<String, LateAccountingDateRule>?
    ): BusinessDetailExtended? {
        // A null detail or accounting-type map gives null, but null periods or late-date maps only
        // leave those fields null.
        if (detail == null) return null
        if (accountingTypes == null) return null
        // A business without an accounting type yields null. A missing periods or late-date entry leaves
        // that field null instead.
        val accountingType =  accountingTypes[detail.businessId] ?: return null

        return BusinessDetailExtended(
            businessDetail = detail,
            accountingType = accountingType,
            periodsOfAccount = periodsMap?.get(detail.businessId),
            lateAcDateRule = lateDatesMap?.get(detail.businessId)
        )
    }
}
