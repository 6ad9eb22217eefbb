/*
 * Returns the file list and the Unit value together as a Pair.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.FilePair

internal class FilePairUnitPairer {
    suspend operator fun invoke(files: List<FilePair>, value: Unit): Pair<List<FilePair>,Unit> {
        return Pair(files, value)
    }
}
