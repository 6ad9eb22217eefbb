/*
 * Carries a business summary, its tax year and any foreign property details, which default to an
 * empty list when none are given.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

data class BusinessProcessData(
    val businessSummary: BusinessSummary,
    val taxYear: String,
    val fPropertyDetails: List<ForeignPropertyDetail> = emptyList()
) {
    /**
     * The text is built by hand, so its label and field names are exactly the ones written here.
     */
    override fun toString(): String =
        "AAAProcessData(businessSummary=$businessSummary, taxYear=$taxYear, fPropertyDetails=$fPropertyDetails)"
}
