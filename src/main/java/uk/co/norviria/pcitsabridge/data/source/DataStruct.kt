package uk.co.norviria.pcitsabridge.data.source

import kotlinx.serialization.Serializable
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap
import unnamed.BooleanFieldValue
import unnamed.CellFormatter
import unnamed.DataStructFactory
import unnamed.DataStructSerializer
import unnamed.DataStructValue
import unnamed.DataValue
import unnamed.DataValueMap
import unnamed.DateValue
import unnamed.DoubleValue
import unnamed.FieldMap
import unnamed.ListValue
import unnamed.LookupResult
import unnamed.NameMatcher
import unnamed.NumericCell
import unnamed.StringListValue

/**
 * Takes a 'map' of the existing fields for the sourced data which should be matched in the file,
 * and a Map type populated with the data found in the spreadsheet with data extracted to strings, integers etc
 */
@Serializable(with = DataStructSerializer::class)
open class DataStruct(
    val name: String,
    val fieldMap : FieldMap, // all known fields by key. Needed for populating 'empty' child structs and list items
    val fieldValues : DataValueMap, // field values of this struct
    val rawJson : String? = null
) {
    /**
     * Goes through the open hasData(), so subclass overrides apply here too.
     */
    val hasData: Boolean get() = hasData()

    /**
     * Creates a copy of this DataStruct with a copy of its data.
     * Note: The copy references the same FieldMap as the original.
     */
    fun deepCopy(): DataStruct {
        // rawJson is not passed on, so the copy has it null.
        return DataStruct(
            name = this.name,
            fieldMap = fieldMap,
            fieldValues = this.fieldValues.copy())
    }

    /**
     * Creates a new DataStruct with the same field structure as the original but without any data values.
     * Useful for creating a template that can be populated with data while preserving all field definitions.
     */
    fun createEmpty(): DataStruct {
        // rawJson is not passed on, and every kept field starts as null.
        val emptyMap = mutableMapOf<ValueMap, DataValue?>()
        for ((keyName, vm) in fieldMap.map) {
            // removePrefix leaves non-matching keys unchanged, so a dotless key outside this
            // struct's prefix is also kept as a field. Example with name "a": "a.b" gives "b" and
            // is kept, "a.b.c" is dropped, and "x" is kept.
            val local = keyName.removePrefix("$name.")
            if(local.isNotEmpty() && !local.contains('.'))
                emptyMap[vm] = null
        }
        return DataStruct(
            name = this.name,
            fieldMap = this.fieldMap,
            fieldValues = DataValueMap(emptyMap)
        )
    }

    /**
     * Data-only comparison. Compares field values by field name,
     * skipping fields listed in [ignoreKeys].
     * Fields present only in the other struct must be empty for a match.
     */
    fun isDataMatch(other: DataStruct?, ignoreKeys: List<String> = emptyList()): Boolean {
        if (this === other) return true
        // Two structs without data match, even when other is null.
        if (!hasData() && other?.hasData() != true) return true
        if (other == null) return false

        // Drop the ignored fields from both sides
        val thisFields = fieldValues.map.entries.filter { (vm, _) -> ignoreKeys.none { ik -> NameMatcher.matchesName(vm, ik) } }.associate { it.toPair() }
        val otherFields = other.fieldValues.map.entries.filter { (vm, _) -> ignoreKeys.none { ik -> NameMatcher.matchesName(vm, ik) } }.associate { it.toPair() }

        for ((fieldName, dv) in thisFields) {
            // Fields are paired by ValueMap name, not identity, so structs built from different
            // FieldMaps can be compared. With duplicate names, the first one wins.
            val otherVm = otherFields.keys.firstOrNull { it.name == fieldName.name }
            if (otherVm == null)
                return false
            val otherDv = otherFields[otherVm]                      // Get other value
            if (!valuesMatch(dv, otherDv, ignoreKeys)) {        // Check if values match, passing the ignore keys on to nested structs
                Log.info("Mismatch: ${fieldName.name} -> ${dv} vs ${otherVm.name} -> ${otherFields[otherVm]}")
                return false
            }
        }

        for ((fieldName, dv) in otherFields) {
            if (thisFields.keys.none { it.name == fieldName.name }) {
                // A scalar present only on the other side always fails the match, even when its
                // text is blank.
                if (!valueIsEmpty(dv)) return false
            }
        }

        return true
    }

    private fun valuesMatch(dv1: DataValue?, dv2: DataValue?, ignoreKeys: List<String>): Boolean {
        if(dv1 == null && dv2 == null)
            return true

        // A null matches a struct without data, but not an empty ListValue; that case returns
        // false below.
        if ((dv1 == null) && dv2 is DataStructValue)
            return !dv2.value.hasData()   // A null value matches a struct without data
        if((dv2 == null) && dv1 is DataStructValue)
            return !dv1.value.hasData()   // A null value matches a struct without data

        if (dv1 == null) return false
        if (dv2 == null) return false

        // Lists compare item by item in order. Any other values compare by toString text, so
        // values of different types with the same text match.
        return when {
            dv1 is DataStructValue && dv2 is DataStructValue -> {
                dv1.value.isDataMatch(dv2.value, ignoreKeys)
            }
            dv1 is ListValue && dv2 is ListValue -> {
                dv1.value.size == dv2.value.size &&
                    dv1.value.zip(dv2.value).all { (a, b) -> valuesMatch(a, b, ignoreKeys) }
            }
            else -> dv1.toString() == dv2.toString()
        }
    }

    private fun valueIsEmpty(dv: DataValue?): Boolean {
        return when (dv) {
            null -> true
            is DataStructValue -> !dv.value.hasData()
            is ListValue -> dv.value.isEmpty()
            is StringListValue -> dv.value.isEmpty()
            else -> false
        }
    }

    override fun equals(other: Any?): Boolean {
        // Always throws, so any call that reaches equals fails, including list contains/indexOf
        // and hash-based sets or maps holding a DataStruct; compare with isDataMatch instead.
        throw IllegalStateException("Use DataStruct isDataMatch() instead")
    }

    override fun hashCode(): Int {
        // Keyed by field name rather than ValueMap, and summed so entry order does not change the
        // result. Int arithmetic wraps on overflow.
        return fieldValues.map.entries.sumOf { it.key.name.hashCode() * 31 + (it.value?.hashCode() ?: 0) }
    }

    /**
     * Returns the first validation message in map iteration order, or null when every field
     * passes.
     */
    open fun validityCheck(): String? {
        for (e in fieldValues.map.entries) {
            val result = DataStructFactory.validate(e.key, e.value)
            if(result != null)
                return result
        }
        return null
    }

    /**
     * Looks up the ValueMap of a field of this struct by name.
     */
    private fun findValueMap(name: String): ValueMap? =
        fieldValues.map.keys.firstOrNull { NameMatcher.matchesName(it, name) }

    /**
     * Returns the full FieldMap key of the first STRUCT or LIST entry matching by key or by
     * ValueMap, and null when none does.
     */
    fun findContainerFullPath(name: String): String? = fieldMap.map.entries
        .firstOrNull { (key, vm) ->
            (NameMatcher.namesMatch(key, name) || NameMatcher.matchesName(vm, name)) &&
            (vm.dataType == DataType.STRUCT || vm.dataType == DataType.LIST)
        }?.key

    /**
     * Navigates a qualified path and sets the value on the leaf field.
     * Same name matching and struct auto-creation as [tryAddDataValueByPath], but operates on string cell values.
     */
    fun tryAddValueByPath(path: String, cellValue: String, sheetName: String, cellRef: String): LookupResult {
        val parts = path.split(".")

        if (parts.size == 1)
        {
            // Check if this is already a container of the right type - if so, skip
            val containerEntry = findDataEntry(parts[0])
            // An empty cell under a container heading is skipped, so it does not create a struct
            // or list item. findDataEntry also looks inside nested structs.
            if(cellValue.isEmpty() && containerEntry != null)
            {
                val containerType = containerEntry.key.dataType
                if (containerType == DataType.STRUCT || containerType == DataType.LIST) {
                    return LookupResult.Skipped
                }
            }

            return tryAddStringValue(parts[0], cellValue, sheetName, cellRef)
        }

        val containerName = parts[0]
        // Only the first segment is consumed per level: "a.b.c" looks up "a" and recurses with
        // "b.c".
        val leafName = parts.drop(1).joinToString(".")

        val containerVM = findValueMap(containerName)
            ?: return LookupResult.FieldNotFound("Path $containerName not found")

        return when (containerVM.dataType) {
            DataType.STRUCT -> {
                val existing = getDataValue(containerName) as? DataStructValue
                val child = existing?.value ?: run {
                    // The schema key is found by ValueMap identity, so the child gets the full
                    // path prefix; the plain name is the fallback.
                    val structKey = fieldMap.map.entries.firstOrNull { it.value === containerVM }?.key ?: containerVM.name
                    val newChild = createChildStruct(structKey)
                    // Stored before recursing so the leaf value lands in the struct held by this
                    // one.
                    replaceDataStruct(containerVM.name, newChild)
                    newChild
                }
                child.tryAddValueByPath(leafName, cellValue, sheetName, cellRef)
            }
            DataType.LIST -> {
                // findValueMap returned a key of fieldValues, so this entry exists.
                val containerEntry = fieldValues.map.entries.firstOrNull { it.key == containerVM }!!
                tryAddToList(containerVM, containerEntry, getDataValue(containerName)) { item ->
                    item.tryAddValueByPath(leafName, cellValue, sheetName, cellRef)
                }
            }
            else -> LookupResult.FieldNotFound("$containerName is not a container")
        }
    }

    open fun tryAddStringValue(fieldName: String, cellValue: String, sheetName: String, cellRef: String): LookupResult {
        for (entry in fieldValues.map.entries) {
            val (vm, dv) = entry
            // Found direct field name match
            // Note: LIST-type fields matched directly should still go through tryAddToList mechanism
            if (NameMatcher.matchesName(vm, fieldName)) {
                // LIST fields are always routed through, even when already set, so each cell can
                // add to or extend the list. Other kinds are only filled while still null.
                if(dv == null || (vm.dataType == DataType.LIST )) {
                    when (vm.dataType) {
                        DataType.STRUCT -> {
                            val childStruct = createChildStruct(vm.name)
                            replaceDataStruct(vm.name, childStruct)
                            // Now check if the child struct contains the field (perhaps at a different fullname)
                            val valueResult = childStruct.tryAddStringValue(fieldName, cellValue, sheetName, cellRef)
                            if (valueResult !is LookupResult.FieldNotFound) {
                                return valueResult
                            }
                        }

                        DataType.LIST -> {
                            return tryAddToList(vm, entry, dv) { dataStruct ->
                                // Skip adding list items when value is empty to avoid creating phantom entries
                                if(cellValue.isEmpty())
                                    LookupResult.Skipped
                                else
                                    dataStruct.tryAddStringValue(fieldName, cellValue, sheetName, cellRef)
                            }
                        }

                        DataType.DATE -> {
                            entry.setValue(DateValue(cellValue, sheetName, cellRef))
                        }

                        DataType.STRING -> {
                            entry.setValue(NumericCell(cellValue, sheetName, cellRef))
                        }

                        DataType.DOUBLE -> {
                            // Everything except digits, '.' and '-' is stripped, so "1,234.50 GBP"
                            // becomes 1234.5. "1-2" does not parse, and the field stays null.
                            val cleanedValue = cellValue.replace("[^0-9.-]".toRegex(), "").toDoubleOrNull()
                            // Field is left unset if the value cannot be converted to a number
                            if (cleanedValue != null) {
                                entry.setValue(DoubleValue(cleanedValue, sheetName, cellRef))
                            }
                        }

                        DataType.LIST_STRING -> {
                            // "a, b,,c" gives [a, b, c]. A blank cell still sets an empty list, so
                            // the field is no longer null.
                            val items = if (cellValue.isBlank()) emptyList()
                                else cellValue.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                            entry.setValue(StringListValue(items, sheetName, cellRef))
                        }

                        else -> {
                            return LookupResult.Failure(
                                IllegalStateException(
                                    "Field '${NameMatcher.displayNameOf(vm)}' at cell ${cellRef}\n" +
                                        "Cannot assign value of ${cellValue} to a field of type ${vm.dataType}"
                            ))
                        }

                    }
                    // Skipped is returned both when a value was stored and when it was dropped,
                    // e.g. a DOUBLE cell that does not parse.
                    return LookupResult.Skipped
                }
                // The field already holds a value
                return LookupResult.AlreadySet
            }

            // Try recursing into all likely subFields (that are structs)
            for (structEntry in fieldValues.map.entries) {
                val (structVM, structDV) = structEntry
                if(structVM.dataType == DataType.STRUCT) {
                    val structValue = (structDV as? DataStructValue)?.value
                    
                    val childStruct = structValue ?: run {
                        // Null struct - create it
                        val childStruct = createChildStruct(structVM.name)
                        // The child is created and stored before the lookup, so it stays in place
                        // even when the field is not found in it.
                        replaceDataStruct(structVM.name, childStruct)
                        childStruct
                    }

                    // Now check if the struct contains the field (perhaps at a different fullname)
                    val valueResult = childStruct.tryAddStringValue(fieldName, cellValue, sheetName, cellRef)

                    // If not found, then carry on looping
                    if (valueResult !is LookupResult.FieldNotFound) {
                        // Store the struct in the entry if it had no value yet
                        if(structDV == null) {
                            // Replaces the sheet-less value written by replaceDataStruct with one
                            // carrying this cell's sheet and reference.
                            structEntry.setValue(DataStructValue(childStruct, sheetName, cellRef))
                        }
                        return valueResult
                    }
                }

                // List — add via the list's items if the field is known anywhere in the field map
                if(structVM.dataType == DataType.LIST) {
                    // The field only has to appear somewhere in this struct's field map, not
                    // necessarily under this list, for the list to be tried. If the list's items
                    // do not hold it, the loop carries on, so a direct field is still set.
                    val fieldIsPartOfList = fieldMap.map.values.any { NameMatcher.matchesName(it, fieldName) }
                    if (fieldIsPartOfList) {
                        val listResult = tryAddToList(structVM, structEntry, structDV) { dataStruct ->
                            dataStruct.tryAddStringValue(fieldName, cellValue, sheetName, cellRef)
                        }
                        if (listResult !is LookupResult.FieldNotFound) return listResult
                    }
                }
            }
        }

        return LookupResult.FieldNotFound("No field found matching $fieldName")
    }

    open fun tryAddDataValue(fieldName: String, dataValue: DataValue): LookupResult {
        // STEP 1: Try list subfields of LIST types FIRST (takes precedence over struct)
        for (e in fieldValues.map.entries) {
            val (vm, dv) = e
            if (vm.dataType == DataType.LIST) {
                val lastElement = (dv as? ListValue)?.value?.lastOrNull()
                // Only a last item that already holds data is tried here. Empty lists and empty
                // last items are left to later steps.
                if (lastElement is DataStructValue && lastElement.value.hasData()) {
                    // STRICT: Only recurse if the field we're looking for MUST be part of this list
                    val listStructKey = fieldMap.map.entries.firstOrNull { it.value === vm }?.key ?: vm.name
                    val fieldInList = fieldMap.map.entries.any { (key, valueMap) ->
                        key.startsWith("$listStructKey.") &&
                        (NameMatcher.matchesName(valueMap, fieldName) || valueMap.name.endsWith(".$fieldName", ignoreCase = true))
                    }
                    if (fieldInList) {
                        // If the last item already has this field, step 1 is skipped so a later
                        // step can start a new list item.
                        val fieldAlreadyExists = lastElement.value.getDataValue(fieldName) != null
                        if (!fieldAlreadyExists) {
                            return tryAddToList(vm, e, dv) { item -> item.tryAddDataValue(fieldName, dataValue) }
                        }
                    }
                }
            }
        }

        // STEP 2: Try struct subfields (existing struct)
        for (e in fieldValues.map.entries) {
            val (vm, dv) = e
            if (vm.dataType == DataType.STRUCT) {
                val existingStruct = (dv as? DataStructValue)?.value
                if (existingStruct != null) {
                    // Struct exists — only recurse if it already has data and the field is not yet set
                    if (existingStruct.hasData() && existingStruct.getDataValue(fieldName) == null) {
                        // STRICT: Only recurse if the field we're looking for MUST be part of this struct
                        val structKey = fieldMap.map.entries.firstOrNull { it.value === vm }?.key ?: vm.name
                        val fieldInStruct = fieldMap.map.entries.any { (key, valueMap) ->
                            key.startsWith("$structKey.") && NameMatcher.matchesName(valueMap, fieldName)
                        }
                        if (fieldInStruct) {
                            val structResult = existingStruct.tryAddDataValue(fieldName, dataValue)
                            if (structResult !is LookupResult.FieldNotFound) {
                                return structResult
                            }
                        }
                    }
                }
            }
        }

        // STEP 3: Try exact matches - direct set or auto-create or type conversion
        for (e in fieldValues.map.entries) {
            val (vm, dv) = e
            if (NameMatcher.matchesName(vm, fieldName)) {
                // Guard: Skip if destination is STRUCT or LIST and source is STRING
                // This prevents writing raw text to structured fields
                if ((vm.dataType == DataType.STRUCT || vm.dataType == DataType.LIST) &&
                    dataValue.dataType == DataType.STRING
                ) {
                    return LookupResult.Skipped
                }
                
                if(dv == null) {
                    // Field exists as null — apply type conversion if needed, then set
                    when {
                        vm.dataType == DataType.DATE && dataValue.dataType == DataType.DOUBLE -> {
                            e.setValue(DateValue(dataValue))
                        }
                        vm.dataType == DataType.DATE && dataValue.dataType == DataType.STRING -> {
                            e.setValue(DateValue(dataValue.toString(), dataValue.sheetName, dataValue.cellRef))
                        }
                        // Regex.matches needs the whole text to match, not just part of it.
                        vm.dataType == dataValue.dataType -> {
                            // Validate pattern if defined before setting
                            if (vm.validPattern.isNotBlank()) {
                                val regex = Regex(vm.validPattern)
                                if (!regex.matches(dataValue.toString())) {
                                    return LookupResult.Failure(
                                        IllegalStateException(
                                            "\nInvalid value for ${NameMatcher.displayNameOf(vm)}: '$dataValue'\n" +
                                                "Does not match pattern ${vm.validPattern}"
                                            ))
                                }
                            }
                            e.setValue(dataValue)
                        }
                        // Number → STRING field, whole numbers without a decimal part
                        vm.dataType == DataType.STRING && dataValue.dataType == DataType.DOUBLE -> {
                            val d = dataValue.asDouble()
                            // Whole numbers lose the decimal part: 42.0 becomes "42" and 42.5
                            // stays "42.5"; a ten-digit reference such as 1e10 stays whole.
                            val text = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
                            e.setValue(NumericCell(text, dataValue.sheetName, dataValue.cellRef))
                        }
                        vm.dataType == DataType.DOUBLE && dataValue.dataType == DataType.STRING -> {
                            val cleanedValue = dataValue.toString().replace("[^0-9.-]".toRegex(), "").toDoubleOrNull()
                            if (cleanedValue != null) {
                                e.setValue(DoubleValue(cleanedValue, dataValue.sheetName, dataValue.cellRef))
                            }
                        }
                        vm.dataType == DataType.LIST_STRING && dataValue.dataType == DataType.STRING -> {
                            // Each comma-separated item must fully match the pattern on its own.
                            val items = dataValue.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                            if (vm.validPattern.isNotBlank()) {
                                val regex = Regex(vm.validPattern)
                                if (items.any { !regex.matches(it) }) {
                                    return LookupResult.Failure(
                                        IllegalStateException(
                                            "\nInvalid value for ${NameMatcher.displayNameOf(vm)}: '$dataValue'\n" +
                                                "Does not match pattern ${vm.validPattern}"
                                        ))
                                }
                            }
                            e.setValue(StringListValue(items, dataValue.sheetName, dataValue.cellRef))
                        }
                        // "true"/"false" string → BOOLEAN field
                        vm.dataType == DataType.BOOLEAN && dataValue.dataType == DataType.STRING -> {
                            val str = dataValue.toString()
                            // Checked by first letter, so "TRUE" and "tick" give true and "false"
                            // gives false. Anything else, such as "yes", leaves the field null.
                            val boolValue = when {
                                str.startsWith("t", ignoreCase = true) -> true
                                str.startsWith("f", ignoreCase = true) -> false
                                str == "1" -> true
                                str == "0" -> false
                                else -> null
                            }
                            if (boolValue != null) {
                                e.setValue(BooleanFieldValue(boolValue, dataValue.sheetName, dataValue.cellRef))
                            }
                        }
                        else -> {
                            return LookupResult.Failure(
                                IllegalStateException(
                                    "Field '${NameMatcher.displayNameOf(vm)}' at cell ${CellFormatter.format(dataValue)}\n" +
                                        "Cannot assign value of type ${dataValue.dataType} to a field of type ${vm.dataType}"
                            ))
                        }
                    }
                    return LookupResult.Skipped
                }
                // The field already holds a value
                return LookupResult.AlreadySet
            }

            // STEP 3b: For LIST fields that don't match directly, try element name matching
            if (vm.dataType == DataType.LIST) {
                // Match 1: The field name includes the list name as a parent qualifier.
                //   e.g. fieldName="projectReference.projectReferenceCategory" matches list named "projectReference"
                val fieldParent = fieldName.substringBeforeLast('.')
                // substringBeforeLast returns the whole name when there is no '.', so an
                // unqualified name equal to the list's name also matches here.
                val matchesListDirectly = NameMatcher.matchesName(vm, fieldParent)

                // Match 2: The list's native elementNames attribute contains fieldName.
                //   e.g. LIST "projectReference" with elementNames="projectReferenceCategory,..." and fieldName="projectReferenceCategory"
                val elementNames = vm.elementNames.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                // Without a '.', this is the whole field name.
                val elementName = fieldName.substringAfterLast('.')
                val matchesElementName = elementNames.any { it.equals(elementName, ignoreCase = true) }

                // Match 3: Field name starts with list key path (qualified subfield search)
                val listKey = fieldMap.map.entries.firstOrNull { it.value === vm }?.key ?: vm.name
                val isSubfieldOfList = fieldMap.map.entries.any { (key, valueMap) ->
                    key.startsWith("$listKey.") && (NameMatcher.matchesName(valueMap, fieldName) || valueMap.name.endsWith(".$fieldName", ignoreCase = true))
                }
                val isMatch = matchesListDirectly || matchesElementName || isSubfieldOfList
                
                if (isMatch) {
                    // If field name matches the list itself, set the whole list (if dataValue is ListValue)
                    if(NameMatcher.matchesName(vm, fieldName) && dataValue is ListValue) {
                        e.setValue(dataValue)
                        return LookupResult.Skipped
                    }
                    return tryAddToList(vm, e, dv) { dataStruct -> dataStruct.tryAddDataValue(fieldName, dataValue) }
                }
            }

            // STEP 4: Naive first-struct recursion — if this field is a struct, recurse into it
            //         ONLY if not already matched by earlier steps (which take precedence)
            if (vm.dataType == DataType.STRUCT) {
                var structValue : DataStruct?
                if(dv == null) {   // Null struct - create it and add to the dataEntry value whilst we're at it
                    val structKey = fieldMap.map.entries.firstOrNull { it.value === vm }?.key ?: vm.name
                    val newChild = createChildStruct(structKey)
                    replaceDataStruct(vm.name, newChild)
                    structValue = newChild
                } else {
                    // A STRUCT field holding any other DataValue type throws ClassCastException
                    // here.
                    structValue = (dv as DataStructValue).value
                }
                val valueResult = structValue.tryAddDataValue(fieldName, dataValue)
                // FieldNotFound and AlreadySet move on to the next entry, and a child created
                // above stays stored.
                when (valueResult){
                    is LookupResult.Failure -> return valueResult
                    is LookupResult.Skipped -> return valueResult
                    else -> {}
                }
            }
        }

        return LookupResult.FieldNotFound("No field found matching $fieldName")
    }

    /**
     * Navigates a qualified path (e.g. "importerIdentification.uniqueReference") and sets
     * the value on the leaf field. Uses name matching and auto-creates null struct parents.
     */
    fun tryAddDataValueByPath(path: String, dataValue: DataValue): LookupResult {
        val parts = path.split(".")
        if (parts.size == 1) return tryAddDataValue(parts[0], dataValue)

        val containerName = parts[0]
        val leafName = parts.drop(1).joinToString(".")

        val containerVM = findValueMap(containerName)
            ?: return LookupResult.FieldNotFound("Path segment '$containerName' not found in '${this.name}'")

        return when (containerVM.dataType) {
            DataType.STRUCT -> {
                val existing = getDataValue(containerName) as? DataStructValue
                val child = existing?.value ?: run {
                    val structKey = fieldMap.map.entries.firstOrNull { it.value === containerVM }?.key ?: containerVM.name
                    val newChild = createChildStruct(structKey)
                    replaceDataStruct(containerVM.name, newChild)
                    newChild
                }
                child.tryAddDataValueByPath(leafName, dataValue)
            }
            DataType.LIST -> {
                val containerEntry = fieldValues.map.entries.firstOrNull { it.key == containerVM }!!
                tryAddToList(containerVM, containerEntry, getDataValue(containerName)) { item ->
                    item.tryAddDataValueByPath(leafName, dataValue)
                }
            }
            else -> LookupResult.FieldNotFound("'$containerName' is not a struct or list")
        }
    }

    private fun tryAddToList(vm: ValueMap, entry: MutableMap.MutableEntry<ValueMap, DataValue?>, dv: DataValue?, addToItem: (DataStruct) -> LookupResult): LookupResult {
        // Works on a copy of the items and writes the new list back through entry.setValue.
        val list = (dv as? ListValue)?.value?.toMutableList() ?: mutableListOf()

        // Try the last element first if it exists
        val lastElement = list.lastOrNull() as? DataStructValue
        // Null when the list is empty or its last element is not a struct; in that case a new item
        // is always created.
        val listResult = lastElement?.let { addToItem(it.value) }
        // Update the last element in the list
        if(listResult is LookupResult.Skipped && lastElement != null) {
            entry.setValue(ListValue(list.toList(), lastElement.sheetName, lastElement.cellRef))
            return LookupResult.Skipped
        } else if (listResult is LookupResult.Failure) {   // Types don't match
            return listResult
        }

        // Create a new list item struct from the FieldMap schema
        // listResult is NULL if the last element is null
        // listResult is a FieldNotFound if the existing element couldn't be matched
        val listKey = fieldMap.map.entries.firstOrNull { it.value === vm }?.key ?: vm.name
        val dataStruct = createListItemStruct(listKey)

        // Set the value in the new element
        val listResultNew = addToItem(dataStruct)

        // The new item is only appended when the value was taken. Any other result discards it and
        // is returned unchanged.
        when (listResultNew) {
            is LookupResult.Skipped -> {
                // Add the new struct to the list with sheet info from the value that was set
                val firstItem = dataStruct.dataEntries.firstOrNull { it.value != null }?.value
                // Sheet info comes from the first non-null field of the new item, and is empty
                // when none is set.
                val sheetName = firstItem?.sheetName ?: ""
                val cellRef = firstItem?.cellRef ?: ""
                list.add(DataStructValue(dataStruct, sheetName, cellRef))

                // Update the ListEntry with the new list
                entry.setValue(ListValue(list.toList(), sheetName, cellRef))
                return LookupResult.Skipped
            }
            else -> return listResultNew
        }
    }

    private fun createChildStruct(structKey: String): DataStruct {
        val prefix = "$structKey."
        // Only direct children become fields, but deeper keys stay in the child FieldMap so nested
        // levels can be built later. With key "a", "a.b" is a field, and "a.b.c" is kept only in
        // the map.
        val filteredFieldMap = fieldMap.map.filterKeys { it.startsWith(prefix) }.toMutableMap()
        val childFieldMap = FieldMap(filteredFieldMap)
        val emptyMap = mutableMapOf<ValueMap, DataValue?>()
        for ((keyName, vm) in childFieldMap.map) {
            val local = keyName.removePrefix("$structKey.")
            if (local.isNotEmpty() && !local.contains('.')) {
                emptyMap[vm] = null
            }
        }
        return DataStruct(name = structKey, fieldMap = childFieldMap, fieldValues = DataValueMap(emptyMap))
    }

    private fun createListItemStruct(listKey: String): DataStruct {
        val prefix = "$listKey."
        // Same shape as createChildStruct: direct children become fields, and deeper keys are kept
        // for nested items.
        val filteredFieldMap = fieldMap.map.filterKeys { it.startsWith(prefix) }.toMutableMap()
        val listFieldMap = FieldMap(filteredFieldMap)
        val emptyMap = mutableMapOf<ValueMap, DataValue?>()
        for ((keyName, vm) in listFieldMap.map) {
            val local = keyName.removePrefix("$listKey.")
            if (local.isNotEmpty() && !local.contains('.')) {
                emptyMap[vm] = null
            }
        }
        return DataStruct(name = listKey, fieldMap = listFieldMap, fieldValues = DataValueMap(emptyMap))
    }

    open fun hasData(): Boolean {
        for ((vm, dv) in fieldValues.map.entries) {
            val hasValue = when (vm.dataType) {
                DataType.STRUCT -> (dv as? DataStructValue)?.value?.hasData() == true
                // Only struct items count; a list whose items are all empty or non-struct counts
                // as having no data.
                DataType.LIST -> (dv as? ListValue)?.value?.any { item -> (item as? DataStructValue)?.let { it.value.hasData() } == true } == true
                DataType.LIST_STRING -> (dv as? StringListValue)?.value?.isNotEmpty() == true
                else -> dv?.toString()?.isNotBlank() == true
            }
            if (hasValue)
                return true
        }
        return false
    }

    open fun getDataValue(name: String): DataValue? {
        for ((vm, dv) in fieldValues.map.entries) {
            if(NameMatcher.matchesName(vm, name))
                return dv
            // Depth-first in entry order, so a match inside an earlier struct wins over a later
            // direct field. Lists are never searched.
            if(vm.dataType == DataType.STRUCT)
            {
                // Search into nested structs
                val nestedValue = (dv as? DataStructValue)?.value?.getDataValue(name)
                if (nestedValue != null)
                    return nestedValue
            }
        }
        return null
    }

    open fun getStringOrNull(name: String): String? = getDataValue(name)?.toString()
    open fun getStringValue(name: String): String = getDataValue(name)?.toString() ?: ""

    open fun getDoubleOrNull(name: String): Double? {
        val dv = getDataValue(name) ?: return null
        return dv.asDouble()
    }
    /**
     * A missing field reads as 0.0.
     */
    open fun getDoubleValue(name: String): Double = getDataValue(name)?.asDouble() ?: 0.0

    open fun getBooleanOrNull(name: String): Boolean? {
        // Values of any other type give null, even when their text is "true".
        return (getDataValue(name) as? BooleanFieldValue)?.value
    }

    open fun getListDataStruct(name: String): List<DataStruct>  {
        // Throws ClassCastException if the list holds a non-struct item. Items without data are
        // dropped.
        return (getDataValue(name) as? ListValue)?.value?.map { (it as DataStructValue).value }?.filter { it.hasData() } ?: emptyList()
    }

    open fun getListString(name: String): List<String> {
        return (getDataValue(name) as? StringListValue)?.value ?: emptyList()
    }

    open fun getDataStructOrNull(name: String): DataStruct? {
        return (getDataValue(name) as? DataStructValue)?.value
    }

    /**
     * The returned entry is live: setValue writes into the map of the struct that owns it, which
     * may be a nested one. A field without a value gives null.
     */
    @Suppress("UNCHECKED_CAST")
    open fun getDataEntry(name: String): MutableMap.MutableEntry<ValueMap, DataValue>? =
        findDataEntry(name)?.takeIf { it.value != null } as MutableMap.MutableEntry<ValueMap, DataValue>?

    private fun findDataEntry(name: String): MutableMap.MutableEntry<ValueMap, DataValue?>? {
        for (entry in fieldValues.map.entries)
        {
            val (vm, dv) = entry
            if(NameMatcher.matchesName(vm, name))
                return entry
            if(vm.dataType == DataType.STRUCT)
            {
                // Search into nested structs
                val nestedEntry = (dv as? DataStructValue)?.value?.findDataEntry(name)
                if (nestedEntry != null)
                    return nestedEntry
            }
        }
        return null
    }

    /**
     * This struct's own entries that hold a value, each one live; nested structs are not
     * flattened.
     */
    @Suppress("UNCHECKED_CAST")
    open val dataEntries: MutableSet<MutableMap.MutableEntry<ValueMap, DataValue>>
        get() = fieldValues.map.entries.filterTo(LinkedHashSet()) { it.value != null } as MutableSet<MutableMap.MutableEntry<ValueMap, DataValue>>

    /**
     * Replaces the struct field's value with a new DataStruct.
     *
     * @param structName The name of the struct field to replace
     * @param newStruct The new DataStruct to replace the existing values
     * @return true if successful, false if field not found or not a struct
     */
    fun replaceDataStruct(structName: String, newStruct: DataStruct): Boolean {
        for (valueMap in fieldValues.map.keys) {
            // Matched case-insensitively on the exact name, not through NameMatcher. Only the
            // first STRUCT field with that name is replaced.
            if (valueMap.dataType == DataType.STRUCT && valueMap.name.equals(structName, ignoreCase = true)) {
                // Use empty sheetName/cellRef since this is a structural replacement, not a cell value
                fieldValues.map[valueMap] = DataStructValue(newStruct, "", "")
                return true
            }
        }
        return false
    }

    /**
     * Removes a data value from the DataStruct by setting it to null.
     * The field will still exist in the structure but will have no data value.
     * @param name qualified or simple field name (e.g. "foo" or "foo.bar")
     * @return true if the value was found and removed
     */
    open fun removeDataValue(name: String): Boolean {
        // Only this struct's own fields are searched, and only the first match is cleared.
        for (vm in fieldValues.map.keys) {
            if (NameMatcher.matchesName(vm, name)) {
                fieldValues.map[vm] = null
                return true
            }
        }
        return false
    }
}
