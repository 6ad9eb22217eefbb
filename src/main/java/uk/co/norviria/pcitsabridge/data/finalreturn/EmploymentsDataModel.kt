package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** The employments tab's model: here the request body that the client sends for it. */
class EmploymentsDataModel {

    /** "Add a Custom Employment". */
    @Serializable
    data class CreateEmploymentPayload(
        val employerRef: String?,
        val employerName: String,
        val startDate: String,
        val cessationDate: String?,
        val payrollId: String?,
        val occupationalPension: Boolean,
    )
}
