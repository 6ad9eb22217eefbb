package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessData
import uk.co.norviria.pcitsabridge.data.BusinessDetail

internal class BusinessDetailMatcher {
    suspend operator fun invoke(detail: BusinessDetail?, result: BusinessData?): SelectedBusinessData? {
        if (result == null) return null
        // The first summary with a matching businessId wins; null comes back unless its detail-map
        // entry also exists.
        val summary = result.summaries?.find { it.businessId == detail?.businessId }
            ?: return null
        val details = result.detailMap[summary.businessId]
            ?: return null

        return SelectedBusinessData(
            keyData = result.keyData,
            summary = summary,
            detail = details
        )
    }
}
