/*
 * Models one business as the Business Details API returns it, and derives the values a report
 * shows. Optional parts, the quarterly period choice and the latency details, are nested types
 * that default when absent. The getters turn the raw address fields into lines and turn the period
 * choice into a reporting type.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import unnamed.ReportingType

/**
 * One business in full (Business Details API, "Retrieve Business Details"), with the values the
 * business detail report shows worked out from it.
 */
@Serializable
data class BusinessDetail(
    val businessId: String,
    val typeOfBusiness: String,
    val tradingName: String = "",
    val tradingType: String = "",
    val yearOfMigration: String = "",
    val commencementDate: String = "",
    val cessationDate: String = "",
    val businessAddressLineOne: String? = null,
    val businessAddressLineTwo: String? = null,
    val businessAddressLineThree: String? = null,
    val businessAddressLineFour: String? = null,
    val businessAddressPostcode: String = "",
    val businessAddressCountryCode: String = "",
    val quarterlyTypeChoice: QuarterlyTypeChoice? = null,
    val latencyDetails: LatencyDetails? = null,
) {
    /**
     * The business's quarterly period type and the tax year it is chosen for; both are empty when
     * not sent.
     */
    @Serializable
    data class QuarterlyTypeChoice(val quarterlyPeriodType: String = "", val taxYearOfChoice: String = "")

    /**
     * Latency details as sent; the report reads them through details as labelled rows.
     */
    @Serializable
    data class LatencyDetails(
        val latencyEndDate: String = "",
        val taxYear1: String = "",
        val latencyIndicator1: String = "",
        val taxYear2: String = "",
        val latencyIndicator2: String = "",
    ) {
        /** Label and value rows for the report. */
        val details: List<Pair<String, String>>
            get() = listOf(
                "Latency End Date" to latencyEndDate,
                "Tax Year 1" to taxYear1,
                "Latency Indicator 1" to latencyIndicator1,
                "Tax Year 2" to taxYear2,
                "Latency Indicator 2" to latencyIndicator2,
            )
    }

    val postcode: String get() = businessAddressPostcode
    val country: String get() = businessAddressCountryCode
    /**
     * Drops absent and blank lines, so an address with only lines one and three gives two lines
     * with no gap.
     */
    val addressLines: List<String>
        get() = listOfNotNull(businessAddressLineOne, businessAddressLineTwo, businessAddressLineThree, businessAddressLineFour)
            .filter { it.isNotBlank() }

    /** Standard unless the business has chosen calendar quarters. */
    val reportingType: ReportingType get() = ReportingType.fromValue(quarterlyTypeChoice?.quarterlyPeriodType)
}
