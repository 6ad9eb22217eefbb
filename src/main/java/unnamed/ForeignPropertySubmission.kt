/*
 * Wraps a foreign property allowances and adjustments struct. It exposes the submission date, and
 * then each foreign property entry with its optional adjustments and allowances. Values are added
 * with tryAddDataValue, which returns a LookupResult to the caller.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class ForeignPropertySubmission(private val data: DataStruct = DataStructCatalog.findStruct("FPropertyAllowAndAdjust")) {
    fun getData(): DataStruct = data

    /**
     * Returns the message from the struct's own validityCheck; a null result means that check
     * reported nothing.
     */
    fun getValidityError(): String? = data.validityCheck()

    fun getSubmittedOn(): String = getString("submittedOn")

    fun getForeignProperties(): List<ForeignPropertyEntry> =
        data.getListDataStruct("foreignProperty").map { ForeignPropertyEntry(it) }

    fun getString(field: String): String = data.getStringValue(field)

    /**
     * The LookupResult is handed back so the caller can choose what to do when the add fails.
     */
    fun addDataValue(name: String, value: DataValue): LookupResult = data.tryAddDataValue(name, value)

    class ForeignPropertyEntry(private val data: DataStruct = DataStructCatalog.findStruct("FPropertyAllowAndAdjust.foreignProperty")) {
        fun getData(): DataStruct = data

        // A missing propertyId gives an empty string rather than null.
        fun getPropertyId(): String = data.getDataValue("propertyId")?.toString() ?: ""

        // Gives null when "adjustments" is absent or is not a DataStructValue.
        fun getAdjustments(): Adjustments? =
            (data.getDataValue("adjustments") as? DataStructValue)?.dataStruct?.let { Adjustments(it) }

        fun getAllowances(): Allowances? =
            (data.getDataValue("allowances") as? DataStructValue)?.dataStruct?.let { Allowances(it) }

        // Gives true only when allowances exist and hold a propertyIncomeAllowance. Allowances
        // that carry only other fields give false.
        fun hasAllowances(): Boolean = getAllowances()?.getPropertyIncomeAllowance() != null

        class Adjustments(private val data: DataStruct = DataStructCatalog.findStruct("FPropertyAllowAndAdjust.foreignProperty.adjustments")) {
            /**
             * Returns the struct's entry set as it is, so callers can see every adjustment key and
             * its value.
             */
            fun getDataEntries(): MutableSet<MutableMap.MutableEntry<ValueMap, DataValue>> = data.dataEntries
        }

        class Allowances(private val data: DataStruct = DataStructCatalog.findStruct("FPropertyAllowAndAdjust.foreignProperty.allowances")) {
            fun getData(): DataStruct = data

            fun getPropertyIncomeAllowance(): Double? = data.getDoubleOrNull("propertyIncomeAllowance")

            fun getDataValue(key: String): DataValue? = data.getDataValue(key)

            fun getDataEntry(key: String): MutableMap.MutableEntry<ValueMap, DataValue>? = data.getDataEntry(key)

            fun getDataEntries(): MutableSet<MutableMap.MutableEntry<ValueMap, DataValue>> = data.dataEntries

            fun addDataValue(name: String, value: DataValue): LookupResult = data.tryAddDataValue(name, value)
        }
    }
}
