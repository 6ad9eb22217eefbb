/*
 * Checks the folder watcher on a JUnit temporary folder. A watched folder is listed. An append to
 * a file in it comes out of the changes flow as a FileChange with that file's path and the kind
 * "changed". A restart empties the list of watched folders.
 */
package unnamed

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FolderWatcherTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a change to a file in a watched folder is handed on with its path, until the watcher restarts`() = runBlocking {
        val file = dir.resolve("vat.csv").toFile().apply { writeText("VAT Returns\n") }
        val watcher = FolderWatcher()
        watcher.watch(arrayOf(dir.toString()))
        assertEquals(listOf(dir.toString()), watcher.currentDirectories())

        // Started undispatched, so the collector runs to its first suspension and is already
        // listening before the append; the wait is bounded at 20 seconds.
        val change = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { watcher.changes.first { it.path == file.path } } }
        file.appendText("Period Start Date,2024-01-01\n")
        assertEquals(FileChange(file.path, "changed"), change.await())

        watcher.restart()
        assertEquals(emptyList(), watcher.currentDirectories())
    }
}
