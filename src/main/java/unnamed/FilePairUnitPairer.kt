package unnamed

import uk.co.norviria.pcitsabridge.data.FilePair

internal class FilePairUnitPairer {
    /**
     * The Unit carries no data; the list is paired unchanged.
     */
    suspend operator fun invoke(summary: List<FilePair>, details: Unit): Pair<List<FilePair>,Unit> {
        return Pair(summary, details)
    }
}
