/*
 * Sends one Unit to the given collector and returns after emit does.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitEmitter3 {
    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
