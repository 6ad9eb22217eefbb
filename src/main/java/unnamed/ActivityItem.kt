/*
 * A user-facing message with a severity, plus helpers that build one and emit it on a shared flow.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A message for the user, with how serious it is; the screens show these as alerts.
 */
data class ActivityItem(val message: String, val severity: Severity) {
    /**
     * ERROR selects the overlay's error colours, while INFO and WARN share the other colour
     * scheme.
     */
    enum class Severity { INFO, WARN, ERROR }

    companion object {
        /**
         * Suspends as MutableSharedFlow.emit does when a subscriber's buffer is full.
         */
        suspend fun emitInfo(flow: MutableSharedFlow<ActivityItem>, message: String) =
            flow.emit(ActivityItem(message, Severity.INFO))

        suspend fun emitError(flow: MutableSharedFlow<ActivityItem>, message: String) =
            flow.emit(ActivityItem(message, Severity.ERROR))
    }
}
