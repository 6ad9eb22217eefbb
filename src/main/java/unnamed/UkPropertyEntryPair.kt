/*
 * A suspend method with no suspending work that packs a business data store and a summary into one
 * value.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

/**
 * Returns store and summary as a Pair, with the store first.
 */
internal class UkPropertyEntryPair {
    @Suppress("unused")
    suspend fun invokeTyped(store: BusinessDataStore, summary: BusinessSummary): Pair<BusinessDataStore, BusinessSummary> = store to summary
}
