/*
 * Packs a store, a detail record and a drill-down flag into a Triple, in argument order and
 * unchanged.
 */
package unnamed

/**
 * Bundles the arguments unchanged; the flag sits in third position.
 */
internal class SelfEmploymentAdjustmentsTriple {
    @Suppress("unused")
    suspend fun invokeTyped(
        store: BusinessDataStore,
        data: DetailRecord,
        includeDrilldowns: Boolean
    ): Triple<BusinessDataStore, DetailRecord, Boolean> = Triple(store, data, includeDrilldowns)
}
