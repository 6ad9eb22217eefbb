/*
 * Submits a tax year's self-employment adjustments and allowances for one business and reports the
 * result through the view model's actionEvents and messages. It then polls the annual details
 * until they match what was sent.
 */
package unnamed

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log

suspend fun postSelfEmploymentAnnual(
    nino: String,
    viewModel: ForeignPropertyViewModel,
    logPrefix: String,
    processData: BusinessProcessData,
    adjustments: AdjustmentsState,
    correlationId: String?,
) {
    if (nino.isEmpty()) {
        viewModel.showError("$logPrefix: NI number is blank")
        return
    }
    val businessId = processData.businessSummary.businessId
    if (businessId.isEmpty()) {
        viewModel.showError("$logPrefix: No valid business id")
        return
    }
    // Each path after this emit ends with a matching Failure or Success event.
    viewModel.actionEvents.emit(SubmissionState.HmrcWait(viewModel.isTestMode()))
    val result = viewModel.api.submitSelfEmploymentAnnual(nino, processData, adjustments, testScenario = correlationId)
    val throwable = result.exceptionOrNull()
    if (throwable != null) {
        viewModel.actionEvents.emit(SubmissionState.Failure(throwable, viewModel.isTestMode()))
        viewModel.showError(
            "Failed submitting Self Employment Adjustments and Allowances for " +
                processData.taxYear +
                " with error : " + throwable.message,
        )
        return
    }
    // Does not throw, since a failure has already returned above.
    val resultId = result.getOrThrow()
    viewModel.actionEvents.emit(SubmissionState.Success(resultId, viewModel.isTestMode()))
    viewModel.showMessage(
        "Success submitting Self Employment Adjustments and Allowances for " +
            processData.taxYear + " with ID : " + resultId,
    )
    // Poll until the refreshed details reflect the submission, doubling the wait each time.
    var waitTime = 500L
    var updated = false
    // Uses the same backoff as the cumulative submit: up to six refreshes, with the wait doubling
    // from 500 ms to 16000 ms; a mismatch after the last round ends without any error.
    while (!updated && waitTime < 20_000) {
        viewModel.selfEmploymentAnnualRefresh.emit(Unit)
        delay(waitTime.milliseconds)
        // Null details count as not yet updated, so polling continues.
        updated = viewModel.selfEmploymentAllowAndAdjust.value?.matches(adjustments) ?: false
        Log.i("Waited ${waitTime}ms for updated SE AAA details result $updated")
        waitTime *= 2
    }
}
