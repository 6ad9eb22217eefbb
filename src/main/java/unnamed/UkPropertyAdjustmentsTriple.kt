/*
 * A suspend method that does no suspending work, turning a store, UK property process data and a
 * flag into one Triple.
 */
package unnamed

/**
 * Bundles the arguments unchanged; assumeMandatoryMode ends up in third position.
 */
internal class UkPropertyAdjustmentsTriple {
    @Suppress("unused")
    suspend fun invokeTyped(
        store: BusinessDataStore,
        data: UkpBsasProcessData,
        assumeMandatoryMode: Boolean
    ): Triple<BusinessDataStore, UkpBsasProcessData, Boolean> = Triple(store, data, assumeMandatoryMode)
}
