/*
 * Sends self-employment adjustments for one calculation's summary, reports success or failure
 * through the view model, and then polls. Each poll emits a refresh request, waits, and then looks
 * up the matching business source in the view model's state. It stops once that source lists the
 * calculation or the doubling delay passes its bound.
 */
package unnamed

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log

suspend fun postSelfEmploymentAdjustments(
    viewModel: ForeignPropertyViewModel,
    summary: SelfEmploymentAdjustableSummary,
    nino: String,
    adjustments: SelfEmploymentAdjustments,
    referenceId: String?,
    failureAction: String
) {
    // If there is no calculation ID, the function returns silently before the tax year is read or
    // anything is sent.
    val calculationId: String = summary.getMetadata()?.getCalculationId() ?: return
    val taxYear = summary.getMetadata()?.getTaxYear() ?: ""

    ForeignPropertyViewModel.getApi(viewModel)
        .submitSelfEmploymentAdjustment(nino, taxYear, calculationId, adjustments, testScenario = referenceId)
        .onSuccess { response ->
            val correlationId: String = response.correlationId
            viewModel.showMessage("Posted Self-Employment Business Source Adjustments for $calculationId with ID : $correlationId")
            ForeignPropertyViewModel.getActionEvents(viewModel).emit(SubmissionState.Success(correlationId, viewModel.isTestMode()))
        }
        .onFailure { error ->
            viewModel.showError("Failed to $failureAction: ${error.message}")
            // Returns from the enclosing function rather than only the lambda, so a failed
            // submission skips polling.
            return
        }

    var delayMillis = 500L

    // now wait for these adjustments to appear in the business source summaries
    var adjustmentFound = false
    while (!adjustmentFound && delayMillis < 20000L) {
        // The refresh is requested before each wait so the state read after the delay can reflect
        // it.
        ForeignPropertyViewModel.getAdjustableSummariesRefresh(viewModel).emit(Unit)
        delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))

        val state: BusinessSources? = viewModel.getBusinessSourcesState().value
        val incomeSources: List<BusinessSources.BusinessSource> = state?.getBusinessSources().orEmpty()
        // Matches on the business ID from the adjustment inputs.
        val finalStateBusinessSource = incomeSources.find { it -> it.businessId == summary.getInputs()?.getBusinessId() }

        // The comparison with true turns a missing source or missing summaries into false, so
        // polling continues.
        adjustmentFound = finalStateBusinessSource?.getSummaries()?.any { it.calculationId == calculationId } == true
        Log.i("Waited ${delayMillis}ms for BSAS adjustments result ${adjustmentFound}")
        // After the 16000 ms poll the delay becomes 32000, which ends the loop.
        delayMillis *= 2
    }
}
