package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

internal class DetailMapCombiner {
    suspend operator fun invoke(
        detail: BusinessDetail?,
        nameMap: Map<String, String>?,
        periodsMap: Map<String, PeriodsOfAccount>?,
        lateDatesMap: Map<String, LateAccountingDateRule>?
    ): BusinessDetailExtended? {
        if (detail == null) return null
        if (nameMap == null) return null
        // A business without a name entry yields null. A missing periods or late-date entry leaves
        // that field null instead.
        val name =  nameMap[detail.businessId] ?: return null

        return BusinessDetailExtended(
            businessDetail = detail,
            accountingType = name,
            periodsOfAccount = periodsMap?.get(detail.businessId),
            lateAcDateRule = lateDatesMap?.get(detail.businessId)
        )
    }
}
