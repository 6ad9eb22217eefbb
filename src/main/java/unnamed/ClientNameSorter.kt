/*
 * Compares clients by name only, so clients with equal names compare as zero.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ClientSettings

class ClientNameSorter : Comparator<ClientSettings> {
    override fun compare(a: ClientSettings, b: ClientSettings): Int {
        return compareValues(a.name, b.name)
    }
}
