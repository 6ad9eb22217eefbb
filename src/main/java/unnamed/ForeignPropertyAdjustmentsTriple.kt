/*
 * Packs a data store, foreign property summary data and a Boolean into one Triple; it is suspend
 * so its reference fits the suspending transform that combine takes in the view model's
 * adjustmentsFor.
 */
package unnamed

/**
 * Bundles the three arguments unchanged and in order into one Triple.
 */
internal class ForeignPropertyAdjustmentsTriple {
    @Suppress("unused")
    suspend fun invokeTyped(
        store: BusinessDataStore,
        data: ForeignPropertyBsasData,
        includeComparison: Boolean
    ): Triple<BusinessDataStore, ForeignPropertyBsasData, Boolean> = Triple(store, data, includeComparison)
}
