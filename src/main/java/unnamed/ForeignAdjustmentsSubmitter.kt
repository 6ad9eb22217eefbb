package unnamed

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal suspend fun invokeWithScope(
    niNumber: String,
    gateway: ForeignPropertyViewModel,
    actionName: String,
    description: BusinessProcessData,
    item: ForeignPropertySubmission,
    requestId: String?
) {
    // These checks return before HmrcWait is emitted, so no wait state appears for rejected input.
    if (niNumber.isEmpty()) {
        gateway.saveRegion("$actionName: NI number is blank")
        return
    }

    val businessId = description.businessSummary.businessId
    if (businessId.isEmpty()) {
        gateway.saveRegion("$actionName: No valid business id")
        return
    }

    // The wait state is emitted before the request so it shows while the call is running.
    gateway.actionEvents.emit(SubmissionState.HmrcWait(gateway.isSessionActive()))

    val submittedResult = gateway.api.submitAnnualForeignProperty(niNumber, description, item, correlationId = requestId)

    // On success, the reload is emitted only after a fixed 3 second delay. On failure, nothing is
    // reloaded.
    submittedResult.fold(
        onSuccess = {
            gateway.actionEvents.emit(SubmissionState.Success(it, gateway.isSessionActive()))
            gateway.saveToken("Success submitting Foreign Property Adjustments and Allowances for ${description.taxYear} with ID : $it")
            delay(3.toDuration(DurationUnit.SECONDS))
            gateway.reloadEvents.emit(Unit)
        },
        onFailure = {
            gateway.actionEvents.emit(SubmissionState.Failure(it, gateway.isSessionActive()))
            gateway.saveRegion("Failed submitting Foreign Property Adjustments and Allowances for ${description.taxYear} with error : ${it.message}")
        }
    )
}
