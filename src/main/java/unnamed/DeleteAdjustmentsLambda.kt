package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import kotlin.time.Duration.Companion.seconds

/** Deleting Adjustments and Allowances by [summary] */
internal class DeleteAdjustmentsLambda(
    private val summary: BusinessSummary, private val lookupValue: String,
    private val state: ForeignPropertyViewModel, private val label: String, private val period: String, private val value: String?
) {
    suspend fun runOn(unusedScope: CoroutineScope) {
        val id = summary.businessId
        // The NI number is checked before the business id; only the first failure is reported, and
        // no request is sent.
        if (lookupValue.isEmpty())
            state.reportError("$label: NI number is blank")
        else if (id.isEmpty())
            state.reportError("$label: No valid business id")
        else {
            state.loadState.emit(SubmissionState.HmrcWait(state.isSessionActive()))
            @Suppress("MoveVariableDeclarationIntoWhen")
            val ps = state.getBusinessType(id)
            // Both property types use the same call; any other type gives a failed result instead
            // of throwing.
            val result = with(state) { when (ps) {
                    IncomeSourceType.SelfEmployment -> api.deleteSelfEmploymentAnnual(
                        lookupValue,
                        id,
                        period, correlationId = value
                    )

                    IncomeSourceType.UkProperty, IncomeSourceType.ForeignProperty ->
                        api.deletePropertyAnnual(lookupValue, id, period, correlationId = value)

                    else -> Result.failure(Exception("Invalid business type"))
                } }
            result.onSuccess {
                state.loadState.emit(SubmissionState.Success(it, state.isSessionActive()))
                state.logInfo("Deleted Adjustments and Allowances for ${summary.uniqueDescription} $period with ID : $it")
                // The 3 second pause comes after the success state, and the business type is
                // looked up again afterwards.
                delay(3.seconds)
                @Suppress("MoveVariableDeclarationIntoWhen")
                when(state.getBusinessType(id)) {
                        IncomeSourceType.SelfEmployment -> state.retryEvents.emit(Unit)
                        IncomeSourceType.UkProperty -> state.closeEvents.emit(Unit)
                        IncomeSourceType.ForeignProperty -> state.reloadEvents.emit(Unit)
                        else -> {}
                    }
            }
            // The load state is set to failure before the error is reported.
            result.onFailure { e ->
                state.loadState.emit(SubmissionState.Failure(e, state.isSessionActive()))
                state.reportError("Failed deleting Adjustments and Allowances for ${summary.uniqueDescription} $period with error : ${e.message}")
            }
        }
    }
}
