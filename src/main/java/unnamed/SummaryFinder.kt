package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.NiReturnsState

    internal class SummaryFinder {
        suspend operator fun invoke(
            returns: NiReturnsState?,
            property: String): BusinessSummary? {
            return returns?.businessData?.let { businessData ->
                businessData.summaries?.find {
                    // Any of the three name fields or an exact businessId match counts; the first
                    // match in list order wins.
                    property.namesMatch(it.typeOfBusiness) ||
                            property.namesMatch(it.tradingName) ||
                            property.namesMatch(it.tradingType) ||
                            it.businessId == property
                }
            }
        }
    }
