/*
 * Pairs an adjustable summary with a business name and a list of foreign property details.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

data class ForeignPropertyBsasData(
    val summary: AdjustableSummary,
    private val businessName: String,
    val fPropertyDetails: List<ForeignPropertyDetail>
) {
    /**
     * The name is held privately, so callers read it only through this getter.
     */
    fun getBusinessName(): String {
        return businessName
    }

    override fun toString(): String =
        "FPBSASProcessData(fpBSAdjustableSummary=$summary, businessName=$businessName, fPropertyDetails=$fPropertyDetails)"
}
