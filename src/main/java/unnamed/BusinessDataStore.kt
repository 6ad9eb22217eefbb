/*
 * Keeps named business sources built from data rows and answers lookups for one business summary
 * or one tax category. Each row passed to loadTables goes through a shared SourceRowProcessor, and
 * any completed source it returns is stored under its name. Failures are kept as text in errors.
 * Lookups pick a source by case- and punctuation-insensitive name matching and return field/value
 * lists wrapped in Result. Sources must be loaded first, or every lookup fails with a "no source
 * data" message.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

class BusinessDataStore(catalog: DataStructCatalog, niNumber: String, )  {
    val tablesByName: MutableMap<String, DataValue> = mutableMapOf<String, DataValue>()
    /**
     * Holds one message per failed row, or "Unknown error" when the exception has no message.
     */
    val errors = mutableListOf<String>()
    private val businessSources = mutableMapOf<String, BusinessSource>()

    private val rowProcessor = SourceRowProcessor(catalog, niNumber)

    fun loadTables(rowCells : List<DataValue?>) {
        // A successful row may yield null when no source is complete yet, so only non-null pairs
        // are stored. A repeated name replaces the earlier source.
        rowProcessor.processRow(rowCells).fold(
            { it?.let { (name, source) -> businessSources[name] = source } },
            { e -> errors.add(e.message ?: "Unknown error") }
        )
    }

    fun loadDefaultSource() {
        // The processor may hold a partly built source after the last row, and build stores it
        // under its name, which may be empty.
        rowProcessor.build()?.let { (name, source) -> businessSources[name] = source }
    }

    // Sub-names stored under a given type prefix, e.g. "Self Employment"
    private fun suffixesForType(prefix: String): List<String> =
        businessSources.keys
            .map { it.substringAfter("${prefix}_", "") }
            .filter { it.isNotEmpty() }

    /**
     * Checks run in order: a lone source with an empty key, then exactly one type match, then
     * combined type and sub-name keys.
     */
    private fun findSource(summary: BusinessSummary): BusinessSource? {
        // Default source (no type prefix in key)
        if (businessSources.size == 1 && businessSources.keys.first().isEmpty()) {
            return businessSources.values.first()
        }
        // Match on type of business first
        val typeMatches = businessSources.filter { (key, _) -> namesMatch(key, summary.typeOfBusiness) }
        if (typeMatches.size == 1) {
            return typeMatches.values.first()
        }
        // Otherwise match on sub-name within the type
        val byTradingName = "${summary.typeOfBusiness}_${summary.tradingName}"
        val byType        = "${summary.typeOfBusiness}_${summary.tradingType}"
        val byName        = "${summary.typeOfBusiness}_${summary.businessId}"
        val matches = businessSources.filter { (key, _) ->
            val nameToTest = if (summary.tradingName.isNotEmpty()) key.take(byTradingName.length) else key
            namesMatch(nameToTest, byTradingName) ||
                    namesMatch(key, byType)                    ||
                    namesMatch(key, byName)
        }

        // When several keys match, the first in insertion order wins.
        return matches.values.firstOrNull()
    }
    /**
     * Keeps each field's value at index 1 and drops fields whose list is shorter or holds null
     * there. For example, ("Turnover", [a, b]) gives ("Turnover", b).
     */
    fun getSecondaryValues(
        summary: BusinessSummary,
        taxType: TaxCategory,
        propertyName: String = ""
    ): Result<List<Pair<String, DataValue>>> = runCatching {
        loadBusinessData(summary, taxType, propertyName).getOrThrow()
            .mapNotNull { (field, values) -> values.getOrNull(1)?.let { field to it } }
    }
    fun loadBusinessData(
        summary: BusinessSummary,
        taxType: TaxCategory,
        propertyName: String = ""
    ): Result<List<Pair<String, List<DataValue?>>>> = runCatching {
        if (businessSources.isEmpty())
            throw Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab.")

        val source = findSource(summary)

        // A found source is also rejected when a property name is given that the source does not
        // contain.
        if (source == null || (propertyName.isNotBlank() && !source.matches(propertyName))) {
            val error = when {
                summary.tradingName.isBlank() && propertyName.isBlank() ->
                    "No data found for ${summary.uniqueDescription}"

                summary.typeOfBusiness == "self-employment" -> {
                    val available = suffixesForType("Self Employment")
                    buildString {
                        appendLine("No data found for self-employment trading as '${summary.tradingName}'")
                        if (available.isNotEmpty()) {
                            appendLine("Data Source contains data for trading names:")
                            available.forEach { appendLine(" - $it") }
                        } else {
                            appendLine("Data Source contains no self-employment data")
                        }
                    }
                }

                summary.typeOfBusiness == "foreign-property" -> {
                    // source can be null here, which leads to the "no foreign property data"
                    // message.
                    val available = source?.foreignPropertyNames()
                    buildString {
                        appendLine("No data found for foreign property named '$propertyName'")
                        if (available != null && available.isNotEmpty()) {
                            appendLine("Data Source contains data for only foreign properties named:")
                            available.forEach { appendLine(" - $it") }
                        } else {
                            appendLine("Data Source contains no foreign property data")
                        }
                    }
                }

                else ->
                    "No data found for ${summary.uniqueDescription}"
            }

            throw NoSuchElementException("$error\nCheck your source data files")
        }

        // Business-detail rows always come first, and rows for any other tax type are appended
        // after them. Any getOrThrow failure becomes this method's failed Result.
        val businessDetail = source.getData(TaxCategory.BUSINESS_DETAIL).getOrThrow()
        if (taxType != TaxCategory.BUSINESS_DETAIL)
            businessDetail + source.getData(taxType, propertyName).getOrThrow()
        else businessDetail
    }

    fun getDataByType(taxType: TaxCategory): Result<List<Pair<String, List<DataValue?>>>> {
        if (businessSources.isEmpty())
            return Result.failure(Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab."))
        // Takes the first source whose key matches the category's key.
        val source = businessSources.filter { (key, _) -> namesMatch(key, taxType.key) }.values.firstOrNull()
            ?: return Result.failure(Exception("No matching $taxType data has been loaded\n\nCheck your data source files."))

        return source.getData(taxType)
    }

    fun checkLoaded(): Result<Unit> =
        if (businessSources.isNotEmpty())
            Result.success(Unit)
        else
            Result.failure(NoSuchElementException("No source data loaded!"))

    fun getSecondaryValuesByType(taxType: TaxCategory): Result<List<Pair<String, DataValue>>> = runCatching {
        getDataByType(taxType).getOrThrow()
            .mapNotNull { (field, values) -> values.getOrNull(1)?.let { field to it } }
    }

}
