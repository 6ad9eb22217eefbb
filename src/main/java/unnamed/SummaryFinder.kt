/*
 * Returns the first summary, in list order, whose type of business, trading name or trading type
 * passes namesMatch against the tab, or whose businessId equals the tab.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.NiReturnsState

    internal class SummaryFinder {
        suspend operator fun invoke(
            returns: NiReturnsState?,
            tab: String): BusinessSummary? {
            // Null returns, business data or summaries give null.
            return returns?.businessData?.let { businessData ->
                businessData.summaries?.find {
                    tab.namesMatch(it.typeOfBusiness) ||
                            tab.namesMatch(it.tradingName) ||
                            tab.namesMatch(it.tradingType) ||
                            it.businessId == tab
                }
            }
        }
    }
