package unnamed

import unnamed.BusinessSources.CalculationSummary

internal class TripleBuilder {
    suspend operator fun invoke(
        active: ActiveAccount,
        summaryForm: BusinessDataStore,
        sData: CalculationSummary
    ): Triple<ActiveAccount,BusinessDataStore,CalculationSummary> {
        // Packs the three values unchanged, in argument order, into one Triple.
        return Triple(active, summaryForm, sData)
    }
}
