/*
 * Models the states of a submission, and every state records whether it ran in test mode.
 */
package unnamed

import kotlin.time.Clock
import kotlin.time.Instant

sealed class SubmissionState(val isTestMode: Boolean) {
    data class Pending(private val testMode: Boolean) : SubmissionState(testMode)
    /**
     * `instant` defaults to the time of construction, so it marks when the success was recorded.
     */
    data class Success(val resultId: String, private val testMode: Boolean, val instant: Instant = Clock.System.now()) : SubmissionState(testMode)
    /**
     * A failure also gets a timestamp when it is created, unless the caller supplies one.
     */
    data class Failure(val error: Throwable, private val testMode: Boolean, val instant: Instant = Clock.System.now()) : SubmissionState(testMode)
    data class HmrcWait(private val testMode: Boolean) : SubmissionState(testMode)
    data class UserWait(private val testMode: Boolean) : SubmissionState(testMode)
}
