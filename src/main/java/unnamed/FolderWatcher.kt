/*
 * Turns a WatchService's events into FileChange values on a shared flow, read by a daemon thread
 * that starts with each new service. restart closes the current service, which ends its thread
 * through ClosedWatchServiceException, and starts a fresh one. Folders must therefore be watched
 * again after every restart.
 */
package unnamed

import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchService
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Watches the folders of the data source files and hands on each change to a file in them as a
 * FileChange. restart() drops every folder; watch() adds folders.
 */
class FolderWatcher {
    /**
     * There is no replay, so changes emitted while nobody collects are lost. tryEmit also drops a
     * change when a slow collector leaves all 64 buffer slots full.
     */
    private val _changes = MutableSharedFlow<FileChange>(extraBufferCapacity = 64)
    val changes: SharedFlow<FileChange> = _changes.asSharedFlow()

    private var service: WatchService = start()
    private val directories = mutableListOf<String>()

    fun currentDirectories(): List<String> = synchronized(directories) { directories.toList() }

    fun restart() {
        service.close()
        synchronized(directories) { directories.clear() }
        service = start()
    }

    fun watch(folders: Array<String>) {
        for (folder in folders) {
            // Only the folder's direct entries are watched, not its subfolders. A missing folder
            // throws, leaving the folders before it registered.
            Paths.get(folder).register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)
            synchronized(directories) { directories.add(folder) }
        }
    }

    private fun start(): WatchService = FileSystems.getDefault().newWatchService().also { watchService ->
        thread(isDaemon = true, name = "folder-watcher") {
            try {
                while (true) {
                    val key = watchService.take()
                    val folder = key.watchable() as Path
                    for (event in key.pollEvents()) {
                        // Overflow events carry no file and are skipped.
                        val file = event.context() as? Path ?: continue
                        val kind = when (event.kind()) {
                            ENTRY_CREATE -> "created"
                            ENTRY_DELETE -> "deleted"
                            else -> "changed"
                        }
                        _changes.tryEmit(FileChange(folder.resolve(file).toString(), kind))
                    }
                    // Without reset the key gets no further events.
                    key.reset()
                }
            } catch (_: ClosedWatchServiceException) {
            } catch (_: InterruptedException) {
            }
        }
    }
}
