/*
 * Turns DataStructs to and from JSON objects through kotlinx.serialization, and works only with
 * the Json format, since encoder and decoder are cast to their JSON forms. Writing walks the
 * values and uses the last segment of each dotted field name as the key. Reading takes the catalog
 * fields for the name, then addFields adds a dotted field for each unknown JSON key, with its type
 * guessed from the value. build then reads one level of the JSON into values and recurses through
 * valueOf for nested objects and arrays. Values read this way carry empty cell reference and path.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * A DataStruct as the JSON the tax authority's API sends and takes: each field under its own
 * name; fields without a value, and structs and lists without data, are left out. Reading takes
 * the known fields of the named catalog struct and adds any other field the JSON holds.
 */
object DataStructSerializer : KSerializer<DataStruct> {
    /**
     * The JSON tree descriptor is reused because the shape of a struct is only known at run time.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: DataStruct) {
        (encoder as JsonEncoder).encodeJsonElement(toJson(value))
    }

    override fun deserialize(decoder: Decoder): DataStruct =
        fromJson((decoder as JsonDecoder).decodeJsonElement() as JsonObject, "")

    /** Reads [json] into a struct named [name], with the fields of that catalog struct when it is known. */
    fun deserialize(json: String, name: String): DataStruct =
        fromJson(Json.parseToJsonElement(json) as JsonObject, name)

    fun toJson(struct: DataStruct): JsonObject = JsonObject(buildMap {
        for ((vm, dv) in struct.fieldValues.map) {
            // A value that is null, or that writes nothing (an empty struct or list), leaves its
            // key out.
            val element = dv?.let { toJson(it) } ?: continue
            // The field "income.details.amount" is written under "amount" inside the object of its
            // parent struct.
            put(vm.name.substringAfterLast('.'), element)
        }
    })

    /**
     * A whole number below 1e15 is written as an integer: 1200.0 goes out as 1200 and 12.5 stays
     * 12.5. A string list is always written, even empty.
     */
    private fun toJson(dv: DataValue): JsonElement? = when (dv) {
        is DataStructValue -> if (dv.value.hasData()) toJson(dv.value) else null
        is ListValue -> dv.value.mapNotNull { toJson(it) }.takeIf { it.isNotEmpty() }?.let { JsonArray(it) }
        is StringListValue -> JsonArray(dv.value.map { JsonPrimitive(it) })
        is BooleanFieldValue -> JsonPrimitive(dv.value)
        is DoubleValue -> if (dv.value % 1.0 == 0.0 && kotlin.math.abs(dv.value) < 1e15) JsonPrimitive(dv.value.toLong()) else JsonPrimitive(dv.value)
        else -> JsonPrimitive(dv.toString())
    }

    private fun fromJson(json: JsonObject, name: String): DataStruct {
        // The catalog fields are copied into a new map so that the fields added below do not
        // change the catalog's own map.
        val fields = LinkedHashMap(DataStructCatalog.fieldsOf(name) ?: emptyMap())
        addFields(json, "", fields)
        return build(name, "", json, fields)
    }

    /** Adds a field for each key of the JSON that the known fields lack, with the type its value shows. */
    private fun addFields(json: JsonObject, prefix: String, fields: MutableMap<String, ValueMap>) {
        for ((k, v) in json) {
            // A key matches a known field whatever its case, and the known spelling is kept.
            // Object keys recurse under "key.", and the objects of an array all add to the same
            // prefix, so list items share the union of their fields.
            val key = fields.keys.firstOrNull { it.equals(prefix + k, ignoreCase = true) } ?: (prefix + k).also {
                fields[it] = ValueMap(it, dataType = typeOf(v))
            }
            when (v) {
                is JsonObject -> addFields(v, "$key.", fields)
                is JsonArray -> v.filterIsInstance<JsonObject>().forEach { addFields(it, "$key.", fields) }
                else -> {}
            }
        }
    }

    private fun typeOf(v: JsonElement): DataType = when {
        v is JsonObject -> DataType.STRUCT
        // An empty array counts as a list of structs, since all() holds on no items.
        v is JsonArray -> if (v.all { it is JsonObject }) DataType.LIST else DataType.LIST_STRING
        v is JsonPrimitive && v.isString -> DataType.STRING
        // JsonNull is a JsonPrimitive that is neither a string nor a boolean, so it falls through
        // to DOUBLE like numbers do.
        v is JsonPrimitive && v.booleanOrNull != null -> DataType.BOOLEAN
        else -> DataType.DOUBLE
    }

    private fun build(name: String, prefix: String, json: JsonObject, fields: Map<String, ValueMap>): DataStruct {
        // own keeps every field under the prefix, descendants too, for this struct's FieldMap, but
        // only direct children (no further dot) get a value slot.
        val own = fields.filterKeys { it.startsWith(prefix) }.toMutableMap()
        val values = LinkedHashMap<ValueMap, DataValue?>()
        own.forEach { (key, vm) -> if (!key.removePrefix(prefix).contains('.')) values[vm] = null }
        // Only the values of existing keys are replaced, so the map is not changed in structure
        // while it is walked. A key that is absent or JSON null leaves the value null.
        for ((vm, _) in values) {
            val v = json.entries.firstOrNull { it.key.equals(vm.name.substringAfterLast('.'), ignoreCase = true) }?.value
            if (v != null && v !is JsonNull) values[vm] = valueOf(vm, v, fields)
        }
        return DataStruct(name, FieldMap(own), DataValueMap(values))
    }

    /**
     * vm.name is the full dotted path, so nested objects and list items build with "vm.name." as
     * their prefix. A string list casts every item to a primitive, other arrays keep only their
     * objects, and a number or boolean that does not parse gives null.
     */
    private fun valueOf(vm: ValueMap, v: JsonElement, fields: Map<String, ValueMap>): DataValue? = when {
        v is JsonObject -> DataStructValue(build(vm.name, "${vm.name}.", v, fields), "", "")
        v is JsonArray && vm.dataType == DataType.LIST_STRING ->
            StringListValue(v.map { (it as JsonPrimitive).content }, "", "")
        v is JsonArray -> ListValue(v.filterIsInstance<JsonObject>()
            .map { DataStructValue(build(vm.name, "${vm.name}.", it, fields), "", "") }, "", "")
        v !is JsonPrimitive -> null
        vm.dataType == DataType.DOUBLE -> v.doubleOrNull?.let { DoubleValue(it, "", "") }
        vm.dataType == DataType.BOOLEAN -> v.booleanOrNull?.let { BooleanFieldValue(it, "", "") }
        vm.dataType == DataType.DATE -> DateValue(v.content, "", "")
        else -> NumericCell(v.content, "", "")
    }
}
