/*
 * Wraps a self-employment annual submission's DataStruct and exposes its adjustments, allowances
 * and non-financial groups, along with validation, value lookup and comparison. A new state starts
 * from the catalog's SEAnnualAllowAndAdjust structure, and each group is a thin wrapper over the
 * matching child struct.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A self-employment annual submission: its adjustments, allowances and non-financial details. */
class AdjustmentsState(val data: DataStruct = DataStructCatalog.create("SEAnnualAllowAndAdjust")) {
    fun getDataStruct(): DataStruct = data

    /**
     * Each read builds a new wrapper; the result is null when the submission has no such part.
     */
    val adjustments: Group? get() = data.getDataStructOrNull("adjustments")?.let { Group(it) }
    val allowances: AllowancesGroup? get() = data.getDataStructOrNull("allowances")?.let { AllowancesGroup(it) }
    val nonFinancials: Group? get() = data.getDataStructOrNull("nonFinancials")?.let { Group(it) }

    /** True when the trading income allowance is claimed. */
    val usesTradingIncomeAllowance: Boolean get() = allowances?.dataStruct?.getDoubleOrNull("tradingIncomeAllowance") != null

    /** As for property businesses, "has allowances" means the trading income allowance is claimed. */
    fun hasAllowances(): Boolean = usesTradingIncomeAllowance

    /**
     * Returns validityCheck's result unchanged.
     */
    fun validate(): String? = data.validityCheck()
    fun getDataValue(name: String): DataValue? = data.getDataValue(name)
    /**
     * Hands back tryAddDataValue's LookupResult for the caller to check.
     */
    fun addDataValue(name: String, value: DataValue): LookupResult = data.tryAddDataValue(name, value)

    /** The same figures as [other], as the authority holds them after a submission (its date aside). */
    fun matches(other: AdjustmentsState): Boolean = data.isDataMatch(other.data, listOf("submittedOn"))

    /**
     * Open so that AllowancesGroup can give the allowances part its own default structure.
     */
    open class Group(val dataStruct: DataStruct) {
        // Both entries and entry read straight from the wrapped struct on every call.
        val entries: Set<Map.Entry<ValueMap, DataValue>> get() = dataStruct.dataEntries
        fun entry(name: String): Map.Entry<ValueMap, DataValue>? = dataStruct.getDataEntry(name)
        fun addDataValue(name: String, value: DataValue): LookupResult = dataStruct.tryAddDataValue(name, value)
    }

    /**
     * With no argument, it starts from a fresh allowances structure taken from the catalog.
     */
    class AllowancesGroup(dataStruct: DataStruct = DataStructCatalog.create("SEAnnualAllowAndAdjust.allowances")) : Group(dataStruct)
}
