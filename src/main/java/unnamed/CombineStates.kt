/*
 * Bundles an account, a data store and a calculation summary into one Triple, unchanged.
 */
package unnamed

internal suspend fun combineStates(
  account: ActiveAccount,
  store: BusinessDataStore,
  summary: BusinessSources.CalculationSummary,
): Triple<
  ActiveAccount,
  BusinessDataStore,
  BusinessSources.CalculationSummary
> {
  return Triple(account, store, summary)
}
