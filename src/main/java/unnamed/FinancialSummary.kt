/*
 * Turns an adjustable-summary data struct into typed views of its sections. Each get method looks
 * up a named entry, keeps it only if it is a DataStructValue, and wraps its value in a small class
 * that reads fields from that inner struct. Nothing is cached, so every call builds a new wrapper
 * from the struct's current contents.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * With no argument, a new struct is built from the catalog by name.
 */
class FinancialSummary(
    private val data: DataStruct = DataStructCatalog.createStruct("UKPBSAdjustableSummary")
) {
    /**
     * Returns null when "metadata" is missing or holds another value type, because the safe cast
     * yields null and the chain stops there.
     */
    fun getMetadata(): Metadata? = (data.getDataValue("metadata") as? DataStructValue)?.value()?.let { Metadata(it) }

    class Metadata(
        private val data: DataStruct = DataStructCatalog.createStruct("UKPBSAdjustableSummary.metadata")
    ) {
        /**
         * Fields are read on each access, and a missing entry becomes an empty string, so an
         * absent value looks the same as a blank one.
         */
        val calculationId: String get() = data.getDataValue("calculationId")?.toString() ?: ""
        val requestedDateTime: String get() = data.getDataValue("requestedDateTime")?.toString() ?: ""
        val adjustedDateTime: String get() = data.getDataValue("adjustedDateTime")?.toString() ?: ""
        val taxYear: String get() = data.getDataValue("taxYear")?.toString() ?: ""
        val summaryStatus: String get() = data.getDataValue("summaryStatus")?.toString() ?: ""
    }

    fun getInputs(): Inputs? = (data.getDataValue("inputs") as? DataStructValue)?.value()?.let { Inputs(it) }

    class Inputs(
        private val data: DataStruct = DataStructCatalog.createStruct("UKPBSAdjustableSummary.inputs")
    ) {
        val businessId: String get() = data.getDataValue("businessId")?.toString() ?: ""
    }

    fun getAdjustableSummaryCalculation(): AdjustableSummaryCalculation? = (data.getDataValue("adjustableSummaryCalculation") as? DataStructValue)?.value()?.let { AdjustableSummaryCalculation(it) }

    class AdjustableSummaryCalculation(
        private val data: DataStruct = DataStructCatalog.createStruct("UKPBSAdjustableSummary.adjustableSummaryCalculation")
    ) {
        val entries get() =  data.dataEntries
    }

    /**
     * Adjustments are wrapped in UkPropertyAdjustments, not in a nested class of this file.
     */
    fun getAdjustments(): UkPropertyAdjustments? = (data.getDataValue("adjustments") as? DataStructValue)?.value()?.let { UkPropertyAdjustments(it) }

    fun getAdjustedSummaryCalculation(): AdjustedSummaryCalculation? = (data.getDataValue("adjustedSummaryCalculation") as? DataStructValue)?.value()?.let { AdjustedSummaryCalculation(it) }

    class AdjustedSummaryCalculation(
        private val data: DataStruct = DataStructCatalog.createStruct("UKPBSAdjustableSummary.adjustedSummaryCalculation")
    ) {
        val entries get() = data.dataEntries
    }
}
