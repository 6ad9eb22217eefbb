package unnamed

import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * The data structs that the program knows (read from the datastructs.txt resource) and the row
 * keys a source file may use. A struct is named by its catalog name ("SelfEmploymentPeriod"), by
 * a path inside one ("SelfEmploymentPeriod.periodExpenses"), or by a field path alone
 * ("ukProperty.income", "periodDates"), which names the first struct that holds it.
 */
object DataStructCatalog {
    val instance: DataStructCatalog get() = this

    /** Field maps by struct name, each keyed by the field's path inside the struct. */
    private val structs: Map<String, Map<String, ValueMap>> = load()

    private val niNumberKeys = setOf("nino", "ninumber", "nationalinsurancenumber")
    private val businessTypeKeys = setOf("selfemployment", "ukproperty", "foreignproperty")
    private val otherKeys = setOf("tradingname", "propertyname", "cumulativeperiodending")

    /** Categories that stand on their own rather than under a business. */
    private val standaloneCategories = TaxCategory.entries - setOf(
        TaxCategory.UNDEFINED, TaxCategory.BUSINESS_DETAIL, TaxCategory.QUARTERLY_UPDATES,
        TaxCategory.ANNUAL_SUMMARY, TaxCategory.LOSSES_AND_CLAIMS, TaxCategory.BSAS_DATA
    )

    private val knownKeys: Set<String> by lazy {
        structs.values.flatMap { fields -> fields.values.flatMap { it.aliases + it.name.substringAfterLast('.') } }
            .map { normalise(it) }.toSet() + niNumberKeys + businessTypeKeys + otherKeys +
            TaxCategory.entries.map { normalise(it.key) }
    }

    fun normalise(key: String): String = key.filter { it.isLetterOrDigit() }.lowercase()

    fun isKnownKey(key: String): Boolean = normalise(key) in knownKeys
    fun hasKey(key: String): Boolean = isKnownKey(key)
    fun isNiNumberKey(key: String): Boolean = normalise(key) in niNumberKeys

    /** A row that starts a new source: a business type, or a category that stands on its own. */
    fun isBusinessIdKey(key: String): Boolean =
        normalise(key) in businessTypeKeys || standaloneCategories.any { namesMatch(it.key, key) }

    /** A new struct without data; throws IllegalArgumentException when the name is not known. */
    fun create(name: String): DataStruct {
        structs.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.let { (structName, fields) ->
            return build(structName, "", fields)
        }
        val root = name.substringBefore('.')
        structs.entries.firstOrNull { it.key.equals(root, ignoreCase = true) }?.let { (_, fields) ->
            fields.keys.firstOrNull { it.equals(name.substringAfter('.'), ignoreCase = true) }
                ?.let { return build(it, "$it.", fields) }
        }
        for (fields in structs.values) {
            fields.entries.firstOrNull { (key, vm) ->
                (vm.dataType == DataType.STRUCT || vm.dataType == DataType.LIST) &&
                    (key.equals(name, ignoreCase = true) || key.endsWith(".$name", ignoreCase = true) ||
                        vm.aliases.any { it.equals(name, ignoreCase = true) })
            }?.let { return build(it.key, "${it.key}.", fields) }
        }
        throw IllegalArgumentException("Unknown data structure $name")
    }

    fun createStruct(name: String): DataStruct = create(name)
    fun findStruct(name: String): DataStruct = create(name)
    fun newStruct(name: String): DataStruct = create(name)
    fun dataStructNamed(name: String): DataStruct = create(name)
    fun createDataStruct(name: String): DataStruct = create(name)

    /** The known fields of a struct by path, or null when the name is not known. */
    fun fieldsOf(name: String): Map<String, ValueMap>? =
        structs.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /** A struct named [name] whose fields are those under [prefix]; its direct children start empty. */
    private fun build(name: String, prefix: String, fields: Map<String, ValueMap>): DataStruct {
        val own = fields.filterKeys { it.startsWith(prefix) }.toMutableMap()
        val values = LinkedHashMap<ValueMap, DataValue?>()
        own.forEach { (key, vm) -> if (!key.removePrefix(prefix).contains('.')) values[vm] = null }
        return DataStruct(name, FieldMap(own), DataValueMap(values))
    }

    private fun load(): Map<String, Map<String, ValueMap>> {
        val text = DataStructCatalog::class.java.getResourceAsStream("/datastructs.txt")!!
            .bufferedReader().use { it.readText() }
        val result = LinkedHashMap<String, MutableMap<String, ValueMap>>()
        var fields = LinkedHashMap<String, ValueMap>()
        val parents = mutableListOf<String>()
        for (line in text.lines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            if (line.startsWith("@")) {
                fields = LinkedHashMap()
                result[line.substring(1).trim()] = fields
                parents.clear()
                continue
            }
            val depth = line.length - line.trimStart().length
            val parts = line.trim().split(' ')
            while (parents.size > depth) parents.removeAt(parents.size - 1)
            val key = (parents + parts[0]).joinToString(".")
            parents.add(parts[0])
            val options = parts.drop(1)
            fields[key] = ValueMap(
                name = key,
                dataType = options.firstNotNullOfOrNull { o -> DataType.entries.firstOrNull { it.name == o } } ?: DataType.DOUBLE,
                aliases = options.firstOrNull { it.startsWith("=") }?.substring(1)?.split('|') ?: emptyList(),
                validPattern = options.firstOrNull { it.startsWith("/") }?.removeSurrounding("/") ?: "",
                required = "*" in options
            )
        }
        return result
    }
}
