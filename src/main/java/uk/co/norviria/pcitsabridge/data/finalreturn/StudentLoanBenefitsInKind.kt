package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable

/** Payrolled benefits in kind of an employment that count for student loan repayments. */
@Serializable
data class StudentLoanBenefitsInKind(val submittedOn: String? = null, val payrolledBenefits: Double? = null)
