/*
 * Gives typed access to a self-employment adjustable summary struct: its metadata, its inputs, the
 * calculation before and after adjustment, and the adjustments themselves. Every getter looks up a
 * nested struct by key and wraps it in a new object on each call. Callers therefore get a fresh
 * wrapper each time, and null whenever the nested struct is absent. The calculation wrappers
 * expose only raw entry sets, the form SetMerger takes when laying a calculation beside its
 * adjusted copy.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Falls back to a newly created SEBSAdjustableSummary struct when none is given.
 */
class SelfEmploymentAdjustableSummary (
    private val data: DataStruct = DataStructFactory.create("SEBSAdjustableSummary"))
{
    /**
     * Every metadata field is read through toString, so each comes back as text whatever type it
     * is stored as.
     */
    class Metadata(private val data: DataStruct = DataStructFactory.create("SEBSAdjustableSummary.metadata")) {
        /**
         * A missing field reads as an empty string, so callers cannot tell it apart from a field
         * stored as "".
         */
        fun getCalculationId(): String = data.getDataValue("calculationId")?.toString()?:""
        fun getRequestedDateTime(): String = data.getDataValue("requestedDateTime")?.toString()?:""
        fun getAdjustedDateTime(): String = data.getDataValue("adjustedDateTime")?.toString()?:""
        fun getTaxYear(): String = data.getDataValue("taxYear")?.toString()?:""
        fun getSummaryStatus(): String = data.getDataValue("summaryStatus")?.toString()?:""
    }

    /**
     * Missing fields read as empty strings here too, the same fallback Metadata uses.
     */
    class Inputs(private val data: DataStruct = DataStructFactory.create("SEBSAdjustableSummary.inputs")) {
        fun getBusinessId(): String = data.getDataValue("businessId")?.toString()?:""
        fun getBusinessName(): String = data.getDataValue("businessName")?.toString()?:""
    }

    /**
     * Holds the calculation before adjustment. Its entries can be paired with
     * AdjustedSummaryCalculation's entries to compare the two.
     */
    class AdjustableSummaryCalculation(private val data: DataStruct = DataStructFactory.create("SEBSAdjustableSummary.adjustableSummaryCalculation")) {
        /**
         * The custom getter reads the struct again on every access, so each read reflects its
         * current contents.
         */
        val entries: Set<Map.Entry<ValueMap, DataValue>>
            get() = data.dataEntries
    }

    /**
     * Holds the calculation after adjustment. Its entries re-read the struct on every access, as
     * in AdjustableSummaryCalculation.
     */
    class AdjustedSummaryCalculation(private val data: DataStruct = DataStructFactory.create("SEBSAdjustableSummary.adjustedSummaryCalculation")) {
        val entries: Set<Map.Entry<ValueMap, DataValue>>
            get() = data.dataEntries
    }

    /**
     * Each getter returns null when the key is absent or holds something other than a
     * DataStructValue. No empty wrapper is built.
     */
    fun getMetadata() = (data.getDataValue("metadata") as? DataStructValue)?.value?.let{ Metadata(it) }
    fun getInputs() = (data.getDataValue("inputs") as? DataStructValue)?.value?.let{ Inputs(it) }
    fun getAdjustableSummaryCalculation() = (data.getDataValue("adjustableSummaryCalculation") as? DataStructValue)?.value?.let{ AdjustableSummaryCalculation(it) }
    /**
     * SelfEmploymentAdjustments is built from the same nested struct, so edits made through it act on this
     * summary's data.
     */
    fun getAdjustments() = (data.getDataValue("adjustments") as? DataStructValue)?.value?.let{ SelfEmploymentAdjustments(it) }
    /**
     * Follows the same rule as the other getters: any non-struct value under the key gives null.
     */
    fun getAdjustedSummaryCalculation() = (data.getDataValue("adjustedSummaryCalculation") as? DataStructValue)?.value?.let{ AdjustedSummaryCalculation(it) }
}
