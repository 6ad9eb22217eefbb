/*
 * Waits 100 ms, then animates the ScrollState to maxValue as read after the wait; the caller stays
 * suspended until the animation ends.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

class ScrollToEndAction(private val state: ScrollState) {
    suspend fun invokeOn(scope: CoroutineScope) {
        delay(100.milliseconds)
        state.animateScrollTo(state.maxValue)
    }
}
