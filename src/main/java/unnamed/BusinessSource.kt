package unnamed

/**
 * The rows of one business (or one standalone section) of the source files: its rows by category,
 * and the rows of each named property by category. Each row is its key and its cells, the key
 * cell first.
 */
class BusinessSource(
    private val businessDetails: Map<TaxCategory, DataPairs>,
    private val byProperty: Map<String, Map<TaxCategory, DataPairs>>
) {
    /** True when the source holds rows for a property of that name. */
    fun matches(propertyName: String): Boolean = byProperty.keys.any { namesMatch(it, propertyName) }

    fun foreignPropertyNames(): List<String> = byProperty.keys.toList()

    /**
     * The rows of a category, of the named property when a name is given; a category without rows
     * gives an empty list.
     */
    fun getData(taxType: TaxCategory, propertyName: String = ""): Result<List<Pair<String, List<DataValue?>>>> {
        val rows = if (propertyName.isBlank()) businessDetails[taxType]
        else byProperty.entries.firstOrNull { namesMatch(it.key, propertyName) }?.value?.get(taxType)
        return Result.success(rows?.dataPairs ?: emptyList())
    }
}
