/*
 * Pauses 100 milliseconds, then animates the scroll state to its end.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope

class ScrollToEndAfterDelayGamma(private val state: ScrollState) {
    suspend fun runSuspend(scope: CoroutineScope) {
        kotlinx.coroutines.delay(100.milliseconds)
        // maxValue is read after the delay, so content added meanwhile counts.
        state.animateScrollTo(state.maxValue)
    }
}
