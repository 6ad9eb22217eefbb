/*
 * Maps each active account from the source flow to its tax year string, emitting one value per
 * account in the source's order.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaxYearFlow(private val source: Flow<ActiveAccount>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect {
            // A blank tax year is replaced by the default rather than passed on.
            val taxYear = it.taxYear().ifBlank { DateFormatter.currentTaxYear() }
            collector.emit(taxYear)
        }
    }
}
