package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitNull(
  flow: FlowCollector<String?>,
) {
  // Emits one null and suspends until the collector has taken it.
  flow.emit(null)
}
