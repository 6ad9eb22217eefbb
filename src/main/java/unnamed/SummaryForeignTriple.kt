/*
 * Groups a business data store, its summary and the foreign property detail list into one Triple,
 * passing each through as given.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

internal class SummaryForeignTriple {
    suspend fun invokeTyped(
        store: BusinessDataStore,
        summary: BusinessSummary,
        propertyDetails: List<ForeignPropertyDetail>
    ): Triple<BusinessDataStore, BusinessSummary, List<ForeignPropertyDetail>> = Triple(store, summary, propertyDetails)
}
