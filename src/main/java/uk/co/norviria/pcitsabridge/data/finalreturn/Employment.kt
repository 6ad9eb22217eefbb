package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** One employment as the tax authority holds it (Individuals Employments Income API, "Retrieve an Employment"). */
@Serializable
data class Employment(
    val employerRef: String? = null,
    val employerName: String = "",
    val startDate: String? = null,
    val cessationDate: String? = null,
    val payrollId: String? = null,
    val occupationalPension: Boolean? = null,
    val dateIgnored: String? = null,
    val submittedOn: String? = null,
)
