/*
 * Wraps one foreign property's data structure and exposes its income, expenses and additions
 * sections as typed wrappers. A section getter builds a wrapper only when the value under its key
 * is a DataStructValue, and returns null when the key is missing or holds another kind of value.
 * Each nested class defaults to a catalog-created structure for its own path, so it can also be
 * built empty.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

data class ForeignPropertyElement(val dataStruct: DataStruct = DataStructCatalog.create("ForeignProperty")) {
    /**
     * Falls back to an empty string when there is no value, so a missing id reads the same as an
     * empty one.
     */
    val propertyId: String get() = dataStruct.getDataValue("propertyId")?.toString() ?: ""

    val income: Income?
        get() = (dataStruct.getDataValue("income") as? DataStructValue)?.dataStruct?.let { Income(it) }

    val expenses: Expenses?
        get() = (dataStruct.getDataValue("expenses") as? DataStructValue)?.dataStruct?.let { Expenses(it) }

    val additions: Additions?
        get() = (dataStruct.getDataValue("additions") as? DataStructValue)?.dataStruct?.let { Additions(it) }

    fun getDataValue(key: String): DataValue? = dataStruct.getDataValue(key)

    class Income(val dataStruct: DataStruct = DataStructCatalog.create("foreignProperty.propertyLevelDetail.income")) {

        fun hasData(): Boolean = dataStruct.hasData()

        val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
            get() = dataStruct.dataEntries
    }

    class Expenses(val dataStruct: DataStruct = DataStructCatalog.create("foreignProperty.propertyLevelDetail.expenses")) {

        /**
         * True only when getDoubleOrNull yields a number for that key.
         */
        fun hasConsolidatedExpenses() = dataStruct.getDoubleOrNull("consolidatedExpenses") != null
        fun hasData(): Boolean = dataStruct.hasData()

        fun getDataValue(key: String): DataValue? = dataStruct.getDataValue(key)

        fun getDataEntry(key: String): Map.Entry<ValueMap, DataValue>? = dataStruct.getDataEntry(key)


        val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
            get() = dataStruct.dataEntries

        fun addDataValue(key: String, value: DataValue): LookupResult = dataStruct.tryAddDataValue(key, value)

    }

    class Additions(val dataStruct: DataStruct = DataStructCatalog.create("foreignProperty.propertyLevelDetail.additions")) {
        val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
            get() = dataStruct.dataEntries
    }
}
