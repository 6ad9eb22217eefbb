/*
 * Wraps a DataStruct made from the "PensionReliefs" catalog entry unless another struct is passed
 * in.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's pension reliefs (Individuals Reliefs API), as a data struct. */
class ReliefsSection(val struct: DataStruct = DataStructCatalog.create("PensionReliefs")) {
    val entries: Set<Map.Entry<ValueMap, DataValue>> get() = struct.dataEntries
}
