package unnamed

import uk.co.norviria.common.log.Log
import kotlinx.coroutines.flow.FlowCollector

class WatchedFileLogCollector(private val owner: ForeignPropertyViewModel) : FlowCollector<FileChange> {
  override suspend fun emit(value: FileChange) {
    logWatchedFile(value)
  }

  suspend fun logWatchedFile(change: FileChange) {
    Log.info { "Watched file ${change.path} has ${change.kind}" }
    // Every change that reaches here also signals filesRefresh once, after logging.
    owner.filesRefresh.emit(Unit)
  }

}
