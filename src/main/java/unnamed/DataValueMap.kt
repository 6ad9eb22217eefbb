/*
 * Wraps one struct's field-to-value map and makes deep copies in which nested structs are copied
 * again and other values are shared.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap

/** The field values of one struct, in field order; a field without a value holds null. */
class DataValueMap(val map: MutableMap<ValueMap, DataValue?>) {
    /** Copies the values; nested structs, also those in lists, are copied too. */
    fun copy(): DataValueMap = DataValueMap(map.mapValuesTo(LinkedHashMap()) { (_, dv) -> copyOf(dv) })

    /**
     * copyOf returns null only for null input, and list items are not null, so the !! on list
     * items holds.
     */
    private fun copyOf(dv: DataValue?): DataValue? = when (dv) {
        is DataStructValue -> DataStructValue(dv.value.deepCopy(), dv.cellReference, dv.path)
        is ListValue -> ListValue(dv.value.map { copyOf(it)!! }, dv.cellReference, dv.path)
        else -> dv
    }
}
