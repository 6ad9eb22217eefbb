/*
 * Wraps a DataStruct made from the catalog's CharitableGiving definition and passes validity
 * checks, the data test and entry listing straight through to it.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class CharitableGivingStruct(val struct: DataStruct = DataStructCatalog.instance.createDataStruct("CharitableGiving")) {

    fun getValidityError(): String? {
        return struct.validityCheck()
    }

    fun hasData(): Boolean {
        return struct.hasData()
    }

    fun entries(): Set<Map.Entry<ValueMap, DataValue>> {
        return struct.dataEntries
    }
}
