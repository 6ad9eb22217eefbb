/*
 * Builds DataStructs, either new from DataStructCatalog by name or as deep copies whose every
 * value carries a given cell reference and path, and checks one field's value against its
 * ValueMap. The public create keeps the field map and raw text, and the private retag pair
 * rebuilds every value down through nested structs and list items. validate works on one value at
 * a time and calls validityCheck for nested structs.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** Makes data structs (new from the catalog, or tagged with where their data came from) and checks their fields. */
object DataStructFactory {
    fun create(name: String): DataStruct = DataStructCatalog.create(name)

    /**
     * A copy of [struct] whose values all carry [cellReference] and [path] (e.g. "!HMRC" and the
     * url the data was fetched from), keeping the text it was read from.
     */
    fun create(struct: DataStruct, cellReference: String, path: String, rawJson: String?): DataStruct =
        DataStruct(struct.name, struct.fieldMap, retag(struct, cellReference, path).fieldValues, rawJson)

    /**
     * Fills a new LinkedHashMap so field order is kept; a field without a value stays null, since
     * there is nothing to tag.
     */
    private fun retag(struct: DataStruct, cellReference: String, path: String): DataStruct {
        val values = LinkedHashMap<ValueMap, DataValue?>()
        struct.fieldValues.map.forEach { (vm, dv) -> values[vm] = dv?.let { retag(it, cellReference, path) } }
        return DataStruct(struct.name, struct.fieldMap, DataValueMap(values))
    }

    /**
     * Each known kind is rebuilt with the same content and the new tags; any other kind becomes a
     * NumericCell holding its toString text, so its own class is not kept in the copy.
     */
    private fun retag(dv: DataValue, cellReference: String, path: String): DataValue = when (dv) {
        is DataStructValue -> DataStructValue(retag(dv.value, cellReference, path), cellReference, path)
        is ListValue -> ListValue(dv.value.map { retag(it, cellReference, path) }, cellReference, path)
        is StringListValue -> StringListValue(dv.value, cellReference, path)
        is DoubleValue -> DoubleValue(dv.value, cellReference, path)
        is DateValue -> DateValue(dv.value, cellReference, path)
        is BooleanFieldValue -> BooleanFieldValue(dv.value, cellReference, path)
        else -> NumericCell(dv.toString(), cellReference, path)
    }

    /**
     * The first problem with one field's value, or null: a required field without a value, a
     * value that does not match the field's pattern, or a problem inside a nested struct.
     */
    fun validate(vm: ValueMap, dv: DataValue?): String? = when (dv) {
        // Only list items that are structs are checked, and a string list never is. A blank
        // validPattern turns the check off, and the regex must match the whole text, so the
        // pattern \d+ rejects "12a".
        null -> if (vm.required) "${NameMatcher.displayNameOf(vm)} is required" else null
        is DataStructValue -> dv.value.validityCheck()
        is ListValue -> dv.value.firstNotNullOfOrNull { (it as? DataStructValue)?.value?.validityCheck() }
        is StringListValue -> null
        else -> if (vm.validPattern.isNotBlank() && !Regex(vm.validPattern).matches(dv.toString()))
            "Invalid value for ${NameMatcher.displayNameOf(vm)}: '$dv' at ${CellFormatter.format(dv)}\n" +
                "Does not match pattern ${vm.validPattern}"
        else null
    }
}
