/*
 * Wraps a ForeignIncome DataStruct and exposes its optional foreignEarnings sub-struct and its
 * unremittable-income list as typed wrappers. hasForeignIncome combines the two, and
 * getValidityError defers to the struct's own check.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class ForeignIncomeStruct(val struct: DataStruct = DataStructCatalog.instance.createDataStruct("ForeignIncome")) {

    /**
     * Null when the struct holds no foreignEarnings sub-struct.
     */
    fun getForeignEarnings(): ForeignEarningsStruct? = struct.getDataStructOrNull("foreignEarnings")?.let { ForeignEarningsStruct(it) }

    fun getUnremittableIncome(): List<UnremittableIncomeStruct> = struct.getListDataStruct("unremittableForeignIncome").map { UnremittableIncomeStruct(it) }

    /**
     * Earnings count only if their sub-struct has data, while any unremittable entry counts
     * whatever it holds.
     */
    fun hasForeignIncome(): Boolean = getForeignEarnings()?.hasData() == true || getUnremittableIncome().isNotEmpty()

    class ForeignEarningsStruct(private val struct: DataStruct = DataStructCatalog.instance.createDataStruct("ForeignEarnings")) {

        fun hasData(): Boolean = struct.hasData()
    }

    class UnremittableIncomeStruct(private val struct: DataStruct = DataStructCatalog.instance.createDataStruct("UnremittableForeignIncome"))

    fun getValidityError(): String? {
        struct.validityCheck()?.also { return it }
        return null
    }

    fun entries(): Set<Map.Entry<ValueMap, DataValue>> {
        return struct.dataEntries
    }
}
