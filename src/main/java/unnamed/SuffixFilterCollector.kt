package unnamed

import kotlinx.coroutines.flow.FlowCollector

class SuffixFilterCollector(
  private val collector: FlowCollector<FileChange>,
  private val owner: ForeignPropertyViewModel
) : FlowCollector<FileChange> {
  override suspend fun emit(value: FileChange) {
    // Passes a change whose path ends some expanded key; with no keys, nothing passes.
    if (owner.expandedKeys.any { it.endsWith((value.path)) }) {
      collector.emit(value)
    }
  }
}
