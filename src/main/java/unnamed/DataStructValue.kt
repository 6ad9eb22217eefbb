/*
 * Wraps a DataStruct as a DataValue of type STRUCT so it can sit in a field or a list; dataStruct
 * returns the same object as value.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A nested struct held as the value of a STRUCT field or a list item. */
class DataStructValue(value: DataStruct, cellReference: String, path: String) :
    BaseCell<DataStruct>(value, cellReference, path) {
    val dataStruct: DataStruct get() = value
    override val dataType: DataType get() = DataType.STRUCT
}
