/*
 * Decodes a tax year's list of employment ids in two groups, the authority's own and the
 * customer's. Each group is empty when the response leaves it out.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** The employments of a tax year, HMRC-held and customer-added ("List Employments"). */
@Serializable
data class EmploymentIds(
    val employments: List<EmploymentId> = emptyList(),
    val customEmployments: List<EmploymentId> = emptyList(),
) {
    /**
     * Only employmentId is required; an employment listed without a name decodes with a blank one.
     */
    @Serializable
    data class EmploymentId(val employmentId: String, val employerName: String = "", val dateIgnored: String? = null)
}
