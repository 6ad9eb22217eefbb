/*
 * Sends a single null value downstream through the given flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitNull(
  collector: FlowCollector<String?>,
) {
  collector.emit(null)
}
