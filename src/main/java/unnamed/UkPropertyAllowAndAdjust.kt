/*
 * Wraps a DataStruct named "UkPropertyAllowAndAdjust", giving typed views of its nested
 * adjustments and allowances structs and reading or adding values through it. The nested views are
 * rebuilt from the current struct value on every property access, so they reflect values added
 * later through addDataValue. The nested classes default to their own catalog structs when built
 * standalone.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class UkPropertyAllowAndAdjust(val dataStruct: DataStruct = DataStructCatalog.dataStructNamed("UkPropertyAllowAndAdjust")) {
    /**
     * Null when adjustments is missing or not a DataStructValue.
     */
    val adjustments get() = (dataStruct.getDataValue("adjustments") as? DataStructValue)?.dataStruct?.let {
        Adjustments(it)
    }

    val allowances get() = (dataStruct.getDataValue("allowances") as? DataStructValue)?.dataStruct?.let {
        Allowances(it)
    }

    /**
     * False both when there is no allowances struct and when its propertyIncomeAllowance is null.
     */
    val hasSubmittedAllowances: Boolean get() = allowances?.propertyIncomeAllowance != null

    fun validate() = dataStruct.validityCheck()

    fun getDataValue(dataName: String): DataValue? {
        return dataStruct.getDataValue(dataName)
    }

    /**
     * Returns the LookupResult rather than throwing; a Failure means the value was not accepted.
     */
    fun addDataValue(dataName: String, value: DataValue): LookupResult {
        return dataStruct.tryAddDataValue(dataName, value)
    }

    class Adjustments(private val dataStruct: DataStruct = DataStructCatalog.dataStructNamed("ukProperty.adjustments")) {
        fun entries() = dataStruct.dataEntries
    }

    class Allowances(val dataStruct: DataStruct = DataStructCatalog.dataStructNamed("ukProperty.allowances")) {
        /**
         * Reads the struct on each access, so it follows later changes.
         */
        val propertyIncomeAllowance: Double? get() = dataStruct.getDoubleOrNull("propertyIncomeAllowance")

        fun  getDataEntry(dataName: String): Map.Entry<ValueMap, DataValue>? {
            return dataStruct.getDataEntry(dataName)
        }

        fun entries() = dataStruct.dataEntries

        /**
         * Adds into the allowances struct itself, the same struct the parent's allowances view
         * wraps.
         */
        fun addDataValue(dataName: String, dataValue: DataValue): LookupResult {
            return dataStruct.tryAddDataValue(dataName, dataValue)
        }
    }

}
