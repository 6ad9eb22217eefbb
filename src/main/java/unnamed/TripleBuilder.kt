/*
 * Gathers the account, data store and calculation summary into one Triple in that order, without
 * changing them.
 */
package unnamed

import unnamed.BusinessSources.CalculationSummary

internal class TripleBuilder {
    suspend operator fun invoke(
        account: ActiveAccount,
        store: BusinessDataStore,
        summary: CalculationSummary
    ): Triple<ActiveAccount,BusinessDataStore,CalculationSummary> {
        return Triple(account, store, summary)
    }
}
