package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Foreign Property Adjustable Summary
 * 
 * Top-level wrapper for FPBSAdjustableSummary data structure.
 */
    public class AdjustableSummary(
    private val struct: DataStruct = DataStructCatalog.newStruct("FPBSAdjustableSummary")
) {
    /**
     * Get metadata container
     */
    public fun getMetadata(): Metadata? {
        // A missing key, or a value that is not a DataStructValue, gives null here, so every
        // container getter returns null rather than throwing. Callers must handle a summary that
        // lacks any section.
        // A new wrapper is built on each call, so results of separate calls are not the same
        // object.
        return (struct.getDataValue("metadata") as? DataStructValue)?.value?.let { Metadata(it) }
    }
    
    /**
     * Get inputs container (business identification)
     */
    public fun getInputs(): Inputs? {
        return (struct.getDataValue("inputs") as? DataStructValue)?.value?.let { Inputs(it) }
    }
    
    /**
     * Get adjustable summary calculation container
     */
    public fun getAdjustableSummaryCalculation(): AdjustableSummaryCalculation? {
        return (struct.getDataValue("adjustableSummaryCalculation") as? DataStructValue)?.value?.let { AdjustableSummaryCalculation(it) }
    }
    
    /**
     * Get adjustments container
     */
    public fun getAdjustments(): Adjustments? {
        return (struct.getDataValue("adjustments") as? DataStructValue)?.value?.let { Adjustments(it) }
    }
    
    /**
     * Get adjusted summary calculation container
     */
    public fun getAdjustedSummaryCalculation(): AdjustedSummaryCalculation? {
        return (struct.getDataValue("adjustedSummaryCalculation") as? DataStructValue)?.value?.let { AdjustedSummaryCalculation(it) }
    }
    
    /**
     * Metadata container for adjustable summary details
     */
    public class Metadata(
        private val struct: DataStruct = DataStructCatalog.newStruct("FPBSAdjustableSummary.metadata")
    ) {
        /**
         * Absent fields read as "", so a missing value cannot be told apart from an empty string.
         * The same holds for every string getter in this class.
         */
        public fun getCalculationId(): String = 
            struct.getDataValue("calculationId")?.toString() ?: ""
            
        public fun getRequestedDateTime(): String = 
            struct.getDataValue("requestedDateTime")?.toString() ?: ""
            
        public fun getAdjustedDateTime(): String = 
            struct.getDataValue("adjustedDateTime")?.toString() ?: ""
            
        public fun getTaxYear(): String = 
            struct.getDataValue("taxYear")?.toString() ?: ""
            
        public fun getSummaryStatus(): String = 
            struct.getDataValue("summaryStatus")?.toString() ?: ""
    }
    
    /**
     * Inputs container for business identification
     */
    public class Inputs(
        private val struct: DataStruct = DataStructCatalog.newStruct("FPBSAdjustableSummary.inputs")
    ) {
        /**
         * Returns "" when businessId is absent, like the metadata getters.
         */
        public fun getBusinessId(): String = 
            struct.getDataValue("businessId")?.toString() ?: ""
    }
    
    /**
     * Adjustable summary calculation container
     */
    public class AdjustableSummaryCalculation(
        private val struct: DataStruct = DataStructCatalog.newStruct("FPBSAdjustableSummary.adjustableSummaryCalculation")
    ) {
        /**
         * Get all entries from calculation container
         */
        public fun entries(): Set<Map.Entry<uk.co.norviria.pcitsabridge.data.ValueMap, DataValue>> {
            // Keys are ValueMap objects, not field-name strings. The entries are returned as the
            // struct supplies them.
            return struct.dataEntries
        }
    }
    
    /**
     * Adjusted summary calculation container
     */
    public class AdjustedSummaryCalculation(
        private val struct: DataStruct = DataStructCatalog.newStruct("FPBSAdjustableSummary.adjustedSummaryCalculation")
    ) {
        /**
         * Get all entries from calculation container
         */
        public fun entries(): Set<Map.Entry<uk.co.norviria.pcitsabridge.data.ValueMap, DataValue>> {
            // Same contract as AdjustableSummaryCalculation.entries.
            return struct.dataEntries
        }
    }
}
