/*
 * Gives typed access to a data struct of adjustable summaries: business sources, and the
 * calculation summaries under each. Each wrapper reads fields from its struct when they are
 * accessed and stores no copies.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

class BusinessSources(private val data: DataStruct = DataStructCatalog.findStruct("BSAdjustableSummaries")) {
    /**
     * Wraps each struct in the "businessSources" list, keeping the order of that list.
     */
    fun getBusinessSources(): List<BusinessSource> =
        data.getListDataStruct("businessSources").map { BusinessSource(it) }

    class BusinessSource(private val data: DataStruct = DataStructCatalog.findStruct("businessSources")) {
        val businessId: String get() = getString("businessId")

        val typeOfBusiness: String get() = getString("typeOfBusiness")

        fun getSummaries(): List<CalculationSummary> =
            data.getListDataStruct("summaries").map { CalculationSummary(it) }

        fun getString(field: String): String = data.getStringValue(field)
    }

    class CalculationSummary(private val data: DataStruct = DataStructCatalog.findStruct("businessSources")) {
        val calculationId: String get() = getString("calculationId")

        /**
         * The raw field is passed through DateFormatter on every read, so the result is never
         * cached.
         */
        val requestedDateTime: String get() = DateFormatter.format(getString("requestedDateTime"))

        val summaryStatus: String get() = getString("summaryStatus")

        /**
         * Formatted on every read, in the same way as requestedDateTime.
         */
        val adjustedDateTime: String get() = DateFormatter.format(getString("adjustedDateTime"))

        fun getString(field: String): String = data.getStringValue(field)
    }
}
