package unnamed

import kotlinx.coroutines.flow.FlowCollector

class SuffixFilterCollector(
  private val collector: FlowCollector<FileChange>,
  private val owner: ForeignPropertyViewModel
) : FlowCollector<FileChange> {
  override suspend fun emit(value: FileChange) {
    // Passes a change whose path ends some watched file; with no files, nothing passes.
    if (owner.watchedFiles.any { it.endsWith(value.path) }) {
      collector.emit(value)
    }
  }
}
