package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One employment as the tax authority holds it (Individuals Employments Income API, "Retrieve an
 * Employment"), with the id it is listed under and the parts that are read on their own: its
 * financial details, student loan benefits in kind and directorship, each as the amendment's part
 * of the same name.
 */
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
    @Transient val employmentId: String = "",
    @Transient val financialDetail: EmploymentIncomeDS.Amendment.EmploymentDetails? = null,
    @Transient val studentLoanBenefitsInKind: EmploymentIncomeDS.Amendment.StudentLoanBenefits? = null,
    @Transient val directorshipAndDividendInfo: EmploymentIncomeDS.Amendment.DirectorshipDS? = null,
)
