/*
 * Adds source rows to one DataStruct. map, use and mapField are the same call under different
 * names.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Puts the rows of a source data section into a struct: each row's key names the field and its
 * first value (index 1; index 0 is the key cell) is added through the struct's name matching.
 */
class FieldMapper(private val struct: DataStruct) {
    fun map(key: String, values: List<DataValue?>): LookupResult {
        // A row with no second cell, or a null one, returns NoValue and leaves the struct
        // untouched.
        val value = values.getOrNull(1) ?: return LookupResult.NoValue
        return struct.tryAddDataValue(key, value)
    }

    fun use(key: String, values: List<DataValue?>): LookupResult = map(key, values)

    fun mapField(key: String, values: List<DataValue?>): LookupResult = map(key, values)
}
