package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's pension charges (Individual Charges API), as a data struct. */
class ChargeSet(val struct: DataStruct = DataStructCatalog.create("PensionCharges")) {
    fun valueEntries(): Set<Map.Entry<ValueMap, DataValue>> = struct.dataEntries
}
