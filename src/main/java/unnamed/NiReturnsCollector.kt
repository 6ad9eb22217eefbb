/*
 * Saves each emitted NiReturnsState into the selected client's settings, with niStateLastChecked
 * set to whole days since the Unix epoch. If there is no client selection or no settings, nothing
 * is saved.
 */
package unnamed

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.data.NiReturnsState

class NiReturnsCollector(private val owner: ForeignPropertyViewModel) : FlowCollector<NiReturnsState> {
  override suspend fun emit(value: NiReturnsState) {
    updateNiState(value)
  }

  @OptIn(ExperimentalTime::class)
  suspend fun updateNiState(state: NiReturnsState) {
    val activeAccount = owner.clientSelection.value ?: return
    val settings = activeAccount.clientSettings ?: return
    // An equal state skips saving, so the last-checked day moves only when the state changes.
    if (settings.niState != state) {
      owner.preferences.saveClientFromSelection(
        settings.copy(
          niState = state,
          niStateLastChecked = Clock.System.now().toEpochMilliseconds().toDuration(DurationUnit.MILLISECONDS).inWholeDays.toInt()
        ), activeAccount)
    }
  }

}
