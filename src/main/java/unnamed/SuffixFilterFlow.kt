/*
 * Wraps a change flow so each collector gets only changes whose path ends a file the owner watches
 * at emit time.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SuffixFilterFlow(
  private val source: Flow<FileChange>,
  private val owner: ForeignPropertyViewModel
) : Flow<FileChange> {
  override suspend fun collect(collector: FlowCollector<FileChange>) {
    source
      .collect(SuffixFilterCollector(collector, owner))
  }
}
