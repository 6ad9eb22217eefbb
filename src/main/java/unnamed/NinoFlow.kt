/*
 * Emits each source account's nino, or an empty string whenever the account is null.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NinoFlow(private val source: Flow<ActiveAccount?>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect {
            collector.emit(it?.nino() ?: "")
        }
    }
}
