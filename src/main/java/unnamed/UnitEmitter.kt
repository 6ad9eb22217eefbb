/*
 * Emits a single Unit into the given collector, then returns.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitUnit(collector: FlowCollector<Unit>) {
  collector.emit(Unit)
}
