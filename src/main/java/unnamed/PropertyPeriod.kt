/*
 * Wraps a UK property period struct. Dates and the label come from top-level string fields, while
 * income and expenses are nested structs under "ukProperty" and are wrapped again on each call.
 * validate runs the struct's own check first, then requires income and then expenses to hold data,
 * and returns the first failure it meets.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

class PropertyPeriod(
    val data: DataStruct = DataStructCatalog.createStruct("UkPropertyPeriod")
) {
    val fromDate get() = data.getStringValue("fromDate")
    val toDate get() = data.getStringValue("toDate")
    /**
     * Recomputed from the current dates on every access.
     */
    val periodLabel get() = DateFormatter.formatPeriod(fromDate, toDate)
    val formattedToDate get() =DateFormatter.formatDate( toDate)

    val ukProperty get()= (data.getDataValue("ukProperty") as? DataStructValue)?.value()
    /**
     * True only when an expenses struct exists and its consolidatedExpenses value is not null, so
     * a missing expenses section gives false.
     */
    fun hasConsolidatedExpenses() = getExpenses()?.consolidatedExpenses != null
    fun getIncome(): PropertyIncome? = (ukProperty?.getDataValue("income") as? DataStructValue)?.value()?.let { PropertyIncome(it) }
    fun getExpenses(): PropertyExpenses? = (ukProperty?.getDataValue("expenses") as? DataStructValue)?.value()?.let { PropertyExpenses(it) }

    // Returns an error message, or an empty string when the period is valid
    fun validate(): String {
        // A structural error from the struct is returned before the income and expenses rules are
        // checked.
        var result = data.validityCheck()
        if(result!=null) return result

        // Comparing with true makes a missing income section fail the same way as an empty one.
        if(getIncome()?.isPopulated() != true) return "At least one income value must be present even if zero"
        if(getExpenses()?.isPopulated() != true) return "At least one expenses value must be present even if zero"

        return ""
    }

    class PropertyIncome(private val data: DataStruct = DataStructCatalog.createStruct("ukProperty.Income")) {
        fun isPopulated() = data.hasData()
        val entries get() = data.dataEntries
    }

    class PropertyExpenses(val data: DataStruct = DataStructCatalog.createStruct("ukProperty.Expenses")) {
        val consolidatedExpenses get() = data.getDoubleOrNull( "consolidatedExpenses" )
        fun isPopulated() = data.hasData()
        fun getDataEntry(fieldName: String) = data.getDataEntry(fieldName)
        val entries get() = data.dataEntries
        /**
         * Returns whatever tryAddDataValue returns, without checking it.
         */
        fun addDataValue(fieldName: String, value: DataValue) = data.tryAddDataValue(fieldName, value)
    }

    fun getDataValue(name: String) = data.getDataValue(name)
    fun getStringValue(name: String) = data.getStringValue(name)
    fun addDataValue(fieldName: String, value: DataValue) = data.tryAddDataValue(fieldName, value)

    companion object {
        val checkedFields = listOf(
            "consolidatedExpenses",
            "ResidentialFinancialCost",
            "ResidentialFinancialCostsCarriedForward",
            "RentARoom"
        )
    }
}
