/*
 * Checks the NI number and business id, then calls the delete endpoint for annual adjustments and
 * allowances that matches the business's income source type. Progress and outcome are sent through
 * the view model's action events. On success it logs the returned value, waits three seconds and
 * signals the refresh flow for that business type. On failure it emits a failure state and reports
 * the error.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import kotlin.time.Duration.Companion.seconds

/** Deleting Adjustments and Allowances by [summary] */
internal class DeleteAdjustmentsLambda(
    private val summary: BusinessSummary, private val nino: String,
    private val viewModel: ForeignPropertyViewModel, private val label: String, private val taxYear: String, private val correlationId: String?
) {
    suspend fun runOn(unusedScope: CoroutineScope) {
        val id = summary.businessId
        // The NI number is checked first, so if both values are blank only the NI error is
        // reported, and neither a wait state nor an API call happens.
        if (nino.isEmpty())
            viewModel.reportError("$label: NI number is blank")
        else if (id.isEmpty())
            viewModel.reportError("$label: No valid business id")
        else {
            // The wait state is emitted only after both checks pass, before the API call.
            viewModel.actionEvents.emit(SubmissionState.HmrcWait(viewModel.isTestMode()))
            @Suppress("MoveVariableDeclarationIntoWhen")
            val businessType = viewModel.getBusinessType(id)
            // Types other than self-employment, UK property and foreign property give a failure
            // Result instead of throwing, so they reach the onFailure branch below.
            val result = with(viewModel) { when (businessType) {
                    IncomeSourceType.SelfEmployment -> api.deleteSelfEmploymentAnnual(
                        nino,
                        id,
                        taxYear, testScenario = correlationId
                    )

                    // Both property types share one delete call.
                    IncomeSourceType.UkProperty, IncomeSourceType.ForeignProperty ->
                        api.deletePropertyAnnual(nino, id, taxYear, testScenario = correlationId)

                    else -> Result.failure(Exception("Invalid business type"))
                } }
            result.onSuccess {
                viewModel.actionEvents.emit(SubmissionState.Success(it, viewModel.isTestMode()))
                viewModel.logInfo("Deleted Adjustments and Allowances for ${summary.uniqueDescription} $taxYear with ID : $it")
                delay(3.seconds)
                @Suppress("MoveVariableDeclarationIntoWhen")
                when(viewModel.getBusinessType(id)) {
                        IncomeSourceType.SelfEmployment -> viewModel.selfEmploymentAnnualRefresh.emit(Unit)
                        IncomeSourceType.UkProperty -> viewModel.ukPropertyAnnualRefresh.emit(Unit)
                        IncomeSourceType.ForeignProperty -> viewModel.foreignPropertyAnnualRefresh.emit(Unit)
                        else -> {}
                    }
            }
            // This branch covers both API failures and the unsupported-type result built above.
            result.onFailure { e ->
                viewModel.actionEvents.emit(SubmissionState.Failure(e, viewModel.isTestMode()))
                viewModel.reportError("Failed deleting Adjustments and Allowances for ${summary.uniqueDescription} $taxYear with error : ${e.message}")
            }
        }
    }
}
