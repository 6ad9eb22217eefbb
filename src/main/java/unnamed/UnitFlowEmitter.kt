/*
 * Each call emits one Unit downstream, suspending while the collector handles it.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowEmitter {
    suspend fun invokeTyped(collector: FlowCollector<Unit>) = collector.emit(Unit)
}
