package unnamed

import uk.co.norviria.pcitsabridge.data.DataType

/** The items of a LIST field, each usually a DataStructValue. */
class ListValue(value: List<DataValue>, cellReference: String, path: String) :
    BaseCell<List<DataValue>>(value, cellReference, path) {
    override val dataType: DataType get() = DataType.LIST
}
