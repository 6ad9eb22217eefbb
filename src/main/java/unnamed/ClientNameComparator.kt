/*
 * Orders client settings by name, using natural case-sensitive string ordering.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ClientSettings

class ClientNameComparator : Comparator<ClientSettings> {
    override fun compare(a: ClientSettings, b: ClientSettings): Int {
        return compareValues(a.name, b.name)
    }
}
