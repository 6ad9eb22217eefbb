/*
 * Wraps a self-employment adjustments struct with income, expenses and additions blocks, and lets
 * callers read, add and remove top-level values. The nested blocks are wrapped afresh on every
 * access, so changes made through getData, addDataValue or removeDataValue show on the next read.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class SelfEmploymentAdjustments(private val data: DataStruct = DataStructFactory.create("SEBSAdjustments")) {
    class Income(private val data: DataStruct = DataStructFactory.create("SEBSAdjustments.income")) {
        val entries: Set<Map.Entry<ValueMap, DataValue>>
            get() = data.dataEntries
    }

    /**
     * Expenses is the only block wrapper that offers writes, through tryAddDataValue on its own
     * struct.
     */
    class Expenses(private val data: DataStruct = DataStructFactory.create("SEBSAdjustments.expenses")) {
        fun getData(): DataStruct = data
        /**
         * Null when the field is absent or cannot be read as a number.
         */
        fun getConsolidatedExpenses() = data.getDoubleOrNull("consolidatedExpenses")
        fun getEntries(): Set<Map.Entry<ValueMap, DataValue>> = data.dataEntries
        fun addDataValue(name: String, value: DataValue) = data.tryAddDataValue(name,value)
    }

    class Additions(private val data: DataStruct = DataStructFactory.create("SEBSAdjustments.additions")) {
        val entries: Set<Map.Entry<ValueMap, DataValue>>
            get() = data.dataEntries
    }

    /**
     * Returns the held struct itself, so changes made through it act on this object.
     */
    fun getData(): DataStruct = data
    /**
     * A new wrapper over the current nested struct is made on each read. Values added through
     * getData show up on the next access.
     */
    val income: Income? get() = (data.getDataValue("income") as? DataStructValue)?.value?.let{ Income(it) }
    val expenses: Expenses? get() = (data.getDataValue("expenses") as? DataStructValue)?.value?.let{ Expenses(it) }
    val additions: Additions? get() = (data.getDataValue("additions") as? DataStructValue)?.value?.let{ Additions(it) }
    /**
     * False when the expenses block is missing as well as when consolidatedExpenses does not read
     * as a number.
     */
    fun hasConsolidatedExpenses() = expenses?.getConsolidatedExpenses() != null
    /**
     * A missing zeroAdjustments field, or one that is not a BooleanFieldValue, counts as false.
     */
    val isZeroAdjustments: Boolean get() = (data.getDataValue("zeroAdjustments") as? BooleanFieldValue)?.value ?: false
    /**
     * Returns the raw top-level value with no type check, unlike the typed properties.
     */
    fun getDataValue(name: String) = data.getDataValue(name)
    fun getEntries(): Set<Map.Entry<ValueMap, DataValue>> = data.dataEntries
    /**
     * Goes through tryAddDataValue, so whether the add takes effect is decided by the struct.
     */
    fun addDataValue(name: String, value: DataValue) = data.tryAddDataValue(name,value)
    fun removeDataValue(name: String) = data.removeDataValue(name)
}
