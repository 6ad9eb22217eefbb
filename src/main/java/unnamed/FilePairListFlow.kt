/*
 * Emits the active account's file-pair list for each account from the source, one list per
 * upstream value, in order.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.data.FilePair

class FilePairListFlow(private val source: Flow<ActiveAccount>): Flow<List<FilePair>> {
    override suspend fun collect(collector: FlowCollector<List<FilePair>>) {
        source.collect {
            collector.emit(it.filePairs())
        }
    }
}
