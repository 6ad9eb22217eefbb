/*
 * Validates the NI number and business id, then submits UK property adjustments and allowances
 * through the owner's API, reporting progress on the owner's action events and, on success,
 * triggering a UK property annual refresh.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun postUkPropertyAnnual(
  nino: String,
  label: String,
  owner: ForeignPropertyViewModel,
  detail: BusinessProcessData,
  adjustments: UkPropertyAllowAndAdjust,
  correlationId: String?
) {
  // Empty inputs stop here before any wait state is emitted or request sent.
  if (nino.isEmpty()) {
    owner.showError("${label}: NI number is blank")
    return
  }

  if (detail.businessSummary.businessId.isEmpty()) {
    owner.showError("${label}: No valid business id")
    return
  }

  owner.actionEvents.emit(SubmissionState.HmrcWait(owner.isTestMode()))

  val result = owner.api.submitUkPropertyAnnual(
    nino = nino,
    processData = detail,
    submission = adjustments,
    testScenario = correlationId
  )
  // A failure carries its exception into the Failure state; the run branch handles success, where
  // getOrThrow cannot throw.
  result.exceptionOrNull()?.let {
    owner.actionEvents.emit(
      SubmissionState.Failure(it, testMode = owner.isTestMode()),
    )
    owner.showError("Failed submitting UK Property Adjustments and Allowances for ${detail.taxYear} with error : ${it.message}")
  } ?: run {
    owner.actionEvents.emit(
      SubmissionState.Success(result.getOrThrow(), owner.isTestMode()),
    )
    owner.showMessage("Success submitting UK Property Adjustments and Allowances for ${detail.taxYear} with ID : ${result.getOrThrow()}")
    // Pause three seconds so the success state stays visible before ukPropertyAnnualRefresh fires.
    delay(3.seconds)
    owner.ukPropertyAnnualRefresh.emit(Unit)
  }
}
