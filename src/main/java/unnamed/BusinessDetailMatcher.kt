/*
 * Finds the summary whose businessId equals the given detail's, then looks that id up in the
 * detail map and bundles both with the key data; any missing step yields null.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessData
import uk.co.norviria.pcitsabridge.data.BusinessDetail

internal class BusinessDetailMatcher {
    suspend operator fun invoke(detail: BusinessDetail?, businessData: BusinessData?): SelectedBusinessData? {
        if (businessData == null) return null
        val summary = businessData.summaries?.find { it.businessId == detail?.businessId }
            ?: return null
        // The detail argument only supplies the id; the returned detail comes from this map.
        val details = businessData.detailMap[summary.businessId]
            ?: return null

        return SelectedBusinessData(
            keyData = businessData.keyData,
            summary = summary,
            detail = details
        )
    }
}
