package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Represents a single period of foreign property data.
 * Contains financial data from multiple foreign properties for that period.
 * 
 * This is a thin wrapper around DataStruct that provides typed accessors
 * and validation logic.
 * 
 * For each period:
 * - All consolidated property values must be used if consolidated expenses option used
 * - OR all individual property values must be detailed (no consolidated)
 */
class ForeignPropertyPeriod(
    private val struct: DataStruct = DataStructCatalog.newStruct("ForeignPropertyPeriod")
) {
    fun getStruct(): DataStruct = struct
    companion object {
        // Field names that count as expenses
        val EXPENSE_FIELDS = listOf(
            "consolidatedExpenses",
            "ResidentialFinancialCost",
            "broughtFwdResidentialFinancialCost"
        )
    }
    
    /**
     * Gets the period's from date
     */
    fun getFromDate(): String = getString("fromDate")
    
    /**
     * Gets the period's to date
     */
    fun getToDate(): String = getString("toDate")
    
    /**
     * Gets formatted period display
     */
    fun getFormattedPeriod(): String {
        return DateFormatter.formatPeriod(getFromDate(), getToDate())
    }
    
    /**
     * Gets formatted to date
     */
    fun getFormattedToDate(): String {
        return DateFormatter.formatDate(getToDate())
    }
    
    /**
     * Gets all foreign property data for this period
     */
    fun getForeignProperties(): List<ForeignPropertyElement> =
        struct.getListDataStruct("foreignProperty")
            .map { ForeignPropertyElement(it) }
    
    /**
     * Checks if any property in this period uses consolidated expenses.
     */
    fun hasConsolidatedExpenses(): Boolean =
        getForeignProperties().any { it.expenses?.hasConsolidatedExpenses() == true }
    
    /**
     * Validates that all properties in this period follow the consolidation rules.
     * Returns null if valid, or an error message if invalid.
     */
    fun getValidationError(): String? {
        // Worked out once for the whole period. If one of two properties is consolidated, this is
        // true, and the detailed property then fails the consolidation check below.
        val periodUsesConsolidated = hasConsolidatedExpenses()
        
        // Keeps only the first error found. Once error is non-null, later properties skip the
        // checks. An empty property list gives null, meaning valid.
        return getForeignProperties().fold(null as String?) { error, property ->
            error ?: when {
                // Order matters: missing income is reported before any expenses problem for the
                // same property.
                property.income?.hasData() != true ->
                    "At least one income value must be present even if zero"
                    
                property.expenses?.hasData() != true ->
                    "At least one expenses value must be present even if zero"
                    
                // A property with no expenses section already failed the check above. So the false
                // default here only covers expenses that have data but no consolidated flag.
                periodUsesConsolidated != (property.expenses?.hasConsolidatedExpenses()?: false) ->
                    "HMRC Restriction: All expenses must be consolidated or fully detailed"
                    
                else -> null
            }

        }
    }
    
    fun getString(path: String): String = (struct.getStringValue(path))
    
    fun addValue(path: String, value: DataValue): LookupResult {
        return struct.tryAddDataValue(path, value)
    }
}
