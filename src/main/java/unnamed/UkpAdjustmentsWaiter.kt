/*
 * Submits UK property adjustments for the calculation named in the summary's metadata, then polls
 * the adjustable summaries until that calculation appears for the same business. Nothing is
 * submitted or shown when metadata or calculationId is null. Each poll emits a refresh request,
 * waits, then reads the latest adjustableSummaries value.
 */
package unnamed

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log

internal suspend fun postUkPropertyAdjustments(
    summary: FinancialSummary,
    viewModel: ForeignPropertyViewModel,
    niNumber: String,
    adjustments: UkPropertyAdjustments,
    requestId: String?,
    errorPrefix: String
) {

    // With null metadata the tax year becomes empty, but calculationId is then null too, so no
    // submission is made.
    val taxYear = summary.getMetadata()?.taxYear ?: ""

    val calculationId = summary.getMetadata()?.calculationId
    // A null calculation id ends the function with no message or state event.
    if (calculationId != null) {
        val submittedResult = viewModel.api.submitUkPropertyAdjustment(
            niNumber,
            taxYear,
            calculationId,
            adjustments,
            testScenario = requestId
        )

        // Failure only shows an error prefixed with errorPrefix. No Failure state is emitted,
        // unlike the success path.
        submittedResult.fold(
            onSuccess = {
                viewModel.showMessage("Posted UK Property Business Source Adjustments for $calculationId with ID : ${it.correlationId}")
                viewModel.actionEvents.emit(SubmissionState.Success(it.correlationId, viewModel.isTestMode()))

                var sleep = 500L // initial sleep in ms
                var result = false
                while (!result && sleep < 20_000) { // Max 20 sec
                    // The refresh is requested before each wait, so the value read afterwards has
                    // had time to update.
                    viewModel.adjustableSummariesRefresh.emit(Unit)
                    delay(sleep.toDuration(DurationUnit.MILLISECONDS))
                    // Any null in the chain, or no business source matching the summary's
                    // businessId, leaves summaries null and result false.
                    val summaries = viewModel.adjustableSummaries.value?.getBusinessSources()?.firstOrNull { it.businessId == summary.getInputs()?.businessId }?.getSummaries()
                    result = summaries?.any { it.calculationId == calculationId } == true
                    Log.info { "Waited ${sleep}ms for UKP BSAS adjustments result $result" }
                    // Waits run 500, 1000, 2000, 4000, 8000 and 16000 ms. sleep then reaches 32000
                    // and ends the loop, so there are at most six polls and about 31.5 s of
                    // waiting unless the id appears sooner.
                    sleep *= 2 // increase the sleep
                }
            },
            onFailure = { ex: Throwable -> viewModel.showError("Failed to $errorPrefix: ${ex.message}") }
        )
    }
}
