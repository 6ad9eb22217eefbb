package unnamed

import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * A DataValue holding one typed value; its type follows from the value unless a subclass says
 * otherwise.
 */
open class BaseCell<T>(val value: T, cellReference: String, path: String) : DataValue(cellReference, path) {
    fun value(): T = value
    fun content(): T = value

    override val dataType: DataType
        get() = when (value) {
            is Double -> DataType.DOUBLE
            is Boolean -> DataType.BOOLEAN
            is DataStruct -> DataType.STRUCT
            is List<*> -> DataType.LIST
            else -> DataType.STRING
        }

    override fun toString(): String = value.toString()
}
