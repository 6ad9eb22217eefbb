/*
 * Submits foreign property adjustments for one calculation, reports the outcome through the view
 * model, then polls until that calculation shows up in the business sources state. Each poll asks
 * for a refresh, waits, and checks the state again.
 */
package unnamed

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log

suspend fun postForeignPropertyAdjustments(
    viewModel: ForeignPropertyViewModel,
    summary: AdjustableSummary,
    nino: String,
    adjustments: Adjustments,
    referenceId: String?,
    failureAction: String
) {
    val taxYear = summary.getMetadata()?.getTaxYear() ?: ""
    // Without a calculation ID the function returns before submitting and shows no message, while
    // a missing tax year is sent as an empty string.
    val calculationId = summary.getMetadata()?.getCalculationId() ?: return

    ForeignPropertyViewModel.getApi(viewModel)
        .submitForeignPropertyAdjustment(nino, taxYear, calculationId, adjustments, testScenario = referenceId)
        .onSuccess { response ->
            val correlationId: String = response.correlationId
            viewModel.showMessage("Posted Foreign Property Business Source Adjustments for $calculationId with ID : $correlationId")
            ForeignPropertyViewModel.getActionEvents(viewModel).emit(SubmissionState.Success(correlationId, viewModel.isTestMode()))
        }
        .onFailure { error ->
            viewModel.showError("Failed to $failureAction: ${error.message}")
            // Leaves the whole function, so no polling follows a failed submission.
            return
        }

    var delayMillis = 500L

    // poll with a doubling delay until the calculation shows up in the business source summaries
    var adjustmentFound = false
    // The delay doubles from 500 ms through 1000, 2000, 4000, 8000 and 16000, and then 32000 fails
    // the bound. That gives at most six polls and about 31.5 s of waiting.
    while (!adjustmentFound && delayMillis < 20000L) {
        ForeignPropertyViewModel.getAdjustableSummariesRefresh(viewModel).emit(Unit)
        delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))

        val state: BusinessSources? = viewModel.getBusinessSourcesState().value
        val incomeSources: List<BusinessSources.BusinessSource> = state?.getBusinessSources().orEmpty()
        val finalStateBusinessSource = incomeSources.find { it -> it.businessId == summary.getInputs()?.getBusinessId() }

        adjustmentFound = finalStateBusinessSource?.getSummaries()?.any { it.calculationId == calculationId } == true
        Log.i("Waited ${delayMillis}ms for FP BSAS adjustments result ${adjustmentFound}")
        delayMillis *= 2
    }
}
