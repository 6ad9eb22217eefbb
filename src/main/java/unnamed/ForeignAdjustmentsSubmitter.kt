/*
 * Validates the NI number and business id, then sends an annual foreign property submission
 * through the view model's api and reports the outcome. Progress is published on actionEvents in
 * order: HmrcWait before the call, then Success or Failure. Each outcome also shows a message, and
 * only success triggers a later refresh.
 */
package unnamed

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal suspend fun postForeignPropertyAnnual(
    niNumber: String,
    viewModel: ForeignPropertyViewModel,
    actionName: String,
    processData: BusinessProcessData,
    submission: ForeignPropertySubmission,
    correlationId: String?
) {
    // Each empty check shows an error and returns before HmrcWait is emitted or the api is called.
    if (niNumber.isEmpty()) {
        viewModel.showError("$actionName: NI number is blank")
        return
    }

    val businessId = processData.businessSummary.businessId
    if (businessId.isEmpty()) {
        viewModel.showError("$actionName: No valid business id")
        return
    }

    // Emitted before the api call so listeners can show a waiting state while the request runs.
    viewModel.actionEvents.emit(SubmissionState.HmrcWait(viewModel.isTestMode()))

    // correlationId is forwarded as the api's testScenario argument.
    val submittedResult = viewModel.api.submitAnnualForeignProperty(niNumber, processData, submission, testScenario = correlationId)

    // On success the refresh signal is emitted three seconds after the message, so it lags the
    // success state.
    submittedResult.fold(
        onSuccess = {
            viewModel.actionEvents.emit(SubmissionState.Success(it, viewModel.isTestMode()))
            viewModel.showMessage("Success submitting Foreign Property Adjustments and Allowances for ${processData.taxYear} with ID : $it")
            delay(3.toDuration(DurationUnit.SECONDS))
            viewModel.foreignPropertyAnnualRefresh.emit(Unit)
        },
        onFailure = {
            viewModel.actionEvents.emit(SubmissionState.Failure(it, viewModel.isTestMode()))
            viewModel.showError("Failed submitting Foreign Property Adjustments and Allowances for ${processData.taxYear} with error : ${it.message}")
        }
    )
}
