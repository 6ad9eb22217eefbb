/*
 * Bundles a store and a business summary into one Pair, so they can be passed on together without
 * checks.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

/**
 * Pairs the store with the summary, store first, with no changes.
 */
internal class SelfEmploymentEntryPair {
    @Suppress("unused")
    suspend fun invokeTyped(store: BusinessDataStore, summary: BusinessSummary): Pair<BusinessDataStore, BusinessSummary> = Pair(store, summary)
}
