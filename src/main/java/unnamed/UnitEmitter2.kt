/*
 * Sends exactly one Unit value into the given flow collector per call.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitEmitter2 {
    suspend fun invokeTyped(collector: FlowCollector<Unit>) = collector.emit(Unit)
}
