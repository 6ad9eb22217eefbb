/*
 * Wraps a DataStruct of UK property adjustments and exposes its nested "income" and "expenses"
 * entries as typed wrappers. Reads go through getDataValue, and a missing or differently typed
 * entry comes back as null or false rather than an error. Writes go through tryAddDataValue on the
 * wrapped struct.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * With no argument, each instance gets a fresh struct from DataStructCatalog.
 */
class UkPropertyAdjustments(val data: DataStruct = DataStructCatalog.createStruct("UKPBSAdjustments")) {

    /**
     * Null when "income" is absent or not a DataStructValue. Otherwise the wrapper holds the
     * struct that value() returns.
     */
    fun getIncome(): Income? = (data.getDataValue("income") as? DataStructValue)?.value()?.let { Income(it) }

    class Income(
        private val data: DataStruct = DataStructCatalog.createStruct("ukProperty.income")
    ) {
        val entries get() = data.dataEntries
    }

    fun getExpenses(): Expenses? = (data.getDataValue("expenses") as? DataStructValue)?.value()?.let { Expenses(it) }

    class Expenses(
        val data: DataStruct = DataStructCatalog.createStruct("ukProperty.expenses")
    ) {
        fun getConsolidatedExpenses(): Double? = data.getDoubleOrNull("consolidatedExpenses")
        val entries get() = data.dataEntries
        /**
         * The result of tryAddDataValue is returned to the caller unchanged.
         */
        fun addDataValue(fieldName: String, value: DataValue) = data.tryAddDataValue(fieldName, value)
    }

    /**
     * True only when an expenses section exists and holds consolidatedExpenses; an expenses
     * section with other fields but no consolidatedExpenses gives false.
     */
    fun hasExpenses(): Boolean = getExpenses()?.getConsolidatedExpenses() != null

    /**
     * A missing or non-boolean zeroAdjustments field reads as false.
     */
    fun isZeroAdjustments(): Boolean = (data.getDataValue("zeroAdjustments") as? BooleanFieldValue)?.value() ?: false

    fun getDataValue(name: String) = data.getDataValue(name)
    val entries get() = data.dataEntries
    fun addDataValue(fieldName: String, value: DataValue) = data.tryAddDataValue(fieldName, value)
}
