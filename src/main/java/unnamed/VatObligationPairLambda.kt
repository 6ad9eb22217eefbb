/*
 * Bundles a business data store with one VAT obligation into a Pair, without any checks.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.VatObligations

internal class VatObligationPairLambda() {
    fun runOn(dataStore: BusinessDataStore, obligation: VatObligations.VatObligation): Pair<BusinessDataStore, VatObligations.VatObligation> {
        return dataStore to obligation
    }
}
