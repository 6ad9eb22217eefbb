package unnamed

import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

data class ForeignPropertyBsasData(
    val summary: AdjustableSummary,
    private val businessName: String,
    val fPropertyDetails: List<ForeignPropertyDetail>
) {
    /**
     * Ignores the businessName field: reads the metadata tax year, or empty when metadata or tax
     * year is null.
     */
    fun getBusinessName(): String {
        return summary.getMetadata()?.getTaxYear() ?: ""
    }

    override fun toString(): String =
        "FPBSASProcessData(fpBSAdjustableSummary=$summary, businessName=$businessName, fPropertyDetails=$fPropertyDetails)"
}
