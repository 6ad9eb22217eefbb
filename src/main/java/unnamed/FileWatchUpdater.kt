/*
 * Reconciles a new file list with the watched set, logging added and dropped paths. Every listed
 * path goes into newFiles, which then replaces the owner's watchedFiles. The folder watcher is
 * restarted and given each parent folder only when that folder set differs from its current
 * directories.
 */
package unnamed

import java.nio.file.Paths
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.FilePair

class FileWatchUpdater(private val previouslyWatched: MutableSet<String>, private val owner: ForeignPropertyViewModel, private val newFiles: MutableSet<String>) {
  suspend fun updateWatchedFiles(files: MutableList<FilePair>) {
    for (file in files) {
      with(Paths.get(file.fileName)) {
        val pathStr = toString()
        // Each listed file is removed from previouslyWatched, so afterwards it holds only files dropped
        // from the list.
        if (previouslyWatched.remove(pathStr)) {
          // already watched, and still watched
          newFiles.add(pathStr)
        } else {
          Log.info { "Now watching file $pathStr"}
          newFiles.add(pathStr)
        }
      }
    }
    previouslyWatched.forEach {
      Log.info { "No longer watching file $it" }
    }
    owner.watchedFiles.clear()
    owner.watchedFiles.addAll(newFiles)
    // Bare file names have no parent and add no folder.
    val folders = newFiles.mapNotNull { Paths.get(it).parent?.toString() }.toSet()
    with(owner.folderWatcher) {
      if (folders != currentDirectories().toSet()) {
        restart()
        folders.forEach {
          Log.info {"Watching folder $it" }
          watch(arrayOf(it))
      }
      }
    }
  }

}
