/*
 * Bundles a business data store and its business summary into one pair, both unchanged.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

internal class LossesAndClaimsEntryPair {
    @Suppress("unused")
    suspend fun invokeTyped(store: BusinessDataStore, summary: BusinessSummary): Pair<BusinessDataStore, BusinessSummary> = store to summary
}
