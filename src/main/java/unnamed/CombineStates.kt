package unnamed

internal suspend fun combineStates(
  portal: ActiveAccount,
  getBusiness: BusinessDataStore,
  initial: BusinessSources.CalculationSummary,
): Triple<
  ActiveAccount,
  BusinessDataStore,
  BusinessSources.CalculationSummary
> {
  // Returns the three values unchanged, in argument order.
  return Triple(portal, getBusiness, initial)
}
