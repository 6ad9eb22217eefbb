package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Foreign Property Adjustments
 * 
 * Wrapper for Adjustments data structure containing:
 * - zeroAdjustments: boolean flag
 * - propertyLevelDetail: list of ForeignPropertyElement objects
 */
    public class Adjustments(
    private val struct: DataStruct = DataStructCatalog.newStruct("FPBSAdjustments")
) {
    
    public fun getStruct(): DataStruct = struct
   
    
    /**
     * Get zero adjustments flag
     */
    public fun isZeroAdjustments(): Boolean {
        val value = struct.getDataValue("zeroAdjustments")
        // A missing field, or one that is not a BooleanFieldValue, counts as false.
        return (value as? BooleanFieldValue)?.value ?: false
    }
    
    /**
     * Get property level details list
     */
    public fun getPropertyLevelDetails(): List<ForeignPropertyElement> {
        // Builds new wrappers on every call, so repeated calls repeat the list work.
        return struct.getListDataStruct("propertyLevelDetail")
            .map { ForeignPropertyElement(it) }
    }
    
    /**
     * Check if any property has consolidated expenses
     */
    public fun hasConsolidatedProperty(): Boolean {
        // Properties without an expenses section count as not consolidated. An empty list gives
        // false.
        return getPropertyLevelDetails().any { it.expenses?.hasConsolidatedExpenses()==true }
    }
    
    /**
     * Returns the data entry at the given path
     */
    public fun getEntry(path: String): Map.Entry<uk.co.norviria.pcitsabridge.data.ValueMap, DataValue>? {
        return struct.getDataEntry(path)
    }
    
    /**
     * Tries to add a value at the given path
     */
    public fun addValue(path: String, value: DataValue): LookupResult {
        // The LookupResult is passed back unchanged, and callers decide how to treat a failed add.
        return struct.tryAddDataValue(path, value)
    }
}
