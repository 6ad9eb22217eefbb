/*
 * Submits one cumulative self-employment period for a business and reports the outcome through the
 * view model's actionEvents and messages. It then polls twice with growing delays: first until the
 * refreshed period for the business matches the submitted one, then until a fulfilled obligation
 * for that period appears. Both blank-input checks must pass before anything is emitted or sent.
 */
package unnamed

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary

suspend fun postSelfEmploymentCumulative(nino: String, viewModel: ForeignPropertyViewModel, logPrefix: String, summary: BusinessSummary,
                                         period: SelfEmploymentPeriod, authToken: String?) {
    if (nino.isEmpty()) {
        viewModel.showError("$logPrefix: NI number is blank")
        return
    }
    if (summary.businessId.isEmpty()) {
        viewModel.showError("$logPrefix: No valid business id")
        return
    }

    // Emitted before the call so observers can show a waiting state; every exit after this point
    // emits either Failure or Success.
    viewModel.actionEvents.emit(SubmissionState.HmrcWait(viewModel.isTestMode()))
    val result = viewModel.api.submitSelfEmploymentCumulative(nino, summary.businessId, period, testScenario = authToken)
    result.exceptionOrNull()?.let { throwable ->
        viewModel.actionEvents.emit(SubmissionState.Failure(throwable, viewModel.isTestMode()))
        viewModel.showError("Failed submitting cumulative Self Employment for ${period.formattedPeriod} with error : ${throwable.message}")
        return
    }
    // Cannot throw here, because the failure case has already returned above.
    val resultId: String = result.getOrThrow()
    viewModel.actionEvents.emit(SubmissionState.Success(resultId, viewModel.isTestMode()))
    viewModel.showMessage("Success submitting cumulative Self Employment for ${period.formattedPeriod} with ID : $resultId")

    // Poll until the submitted period shows up, doubling the wait each time.
    var waitTime = 500L
    var updated = false
    // Waits 500, 1000, 2000, 4000, 8000 and 16000 ms, so at most six rounds (31.5 s in total);
    // reaching the cap ends the loop with no error shown.
    while (!updated && waitTime < 20_000) {
        viewModel.refreshPeriod(summary.businessId)
        delay(waitTime.milliseconds)
        updated = viewModel.selfEmploymentPeriods.value?.get(summary.businessId)?.formattedPeriod == period.formattedPeriod
        Log.i("Waited ${waitTime}ms for updated SE Period Submission result $updated")
        waitTime *= 2
    }

    // Poll until the matching obligation is reported as fulfilled.
    waitTime = 500L
    var fulfilled = false
    while (!fulfilled && waitTime < 20_000) {
        viewModel.obligationsRefresh.emit(Unit)
        delay(waitTime.milliseconds)
        // A missing state, map entry or list yields null, which == true turns into false, so
        // polling continues.
        fulfilled = viewModel.niReturnsState.value?.bsToIEReturnDetails?.get(summary.uniqueDescription)?.
            any { it.isFulfilled && it.period == period.formattedPeriod} == true
        Log.i("Waited ${waitTime}ms for fulfilled IE Obligation result $fulfilled")
        waitTime *= 2
    }

}
