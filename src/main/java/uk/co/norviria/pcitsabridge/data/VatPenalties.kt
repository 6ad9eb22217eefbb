/*
 * Models the penalties answer in three parts: overall totals, late submission penalties with their
 * points summary and each penalty's late returns, and late payment penalties. Every field
 * defaults, so an answer without a part leaves it null or empty.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** Late submission and late payment penalties of a VAT registration (VAT API, "Retrieve penalties"). */
@Serializable
data class VatPenalties(
    val totalisations: Totalisations? = null,
    val lateSubmissionPenalty: LateSubmissionPenalty? = null,
    val latePaymentPenalty: LatePaymentPenalty? = null,
) {
    /**
     * Names such as LSPTotalValue keep the capitals of the JSON keys, as kotlinx serialization
     * matches keys to property names.
     */
    @Serializable
    data class Totalisations(
        val LSPTotalValue: Double? = null,
        val penalisedPrincipalTotal: Double? = null,
        val LPPPostedTotal: Double? = null,
        val LPPEstimatedTotal: Double? = null,
    )

    @Serializable
    data class LateSubmissionPenalty(val summary: Summary? = null, val details: List<Detail> = emptyList()) {

        /**
         * Points, threshold and charge amount default to zero when not sent.
         */
        @Serializable
        data class Summary(
            val activePenaltyPoints: Int = 0,
            val inactivePenaltyPoints: Int = 0,
            val regimeThreshold: Int = 0,
            val penaltyChargeAmount: Double = 0.0,
        )

        /**
         * One late submission penalty: its status and dates, the late submissions it lists, and
         * its charge.
         */
        @Serializable
        data class Detail(
            val penaltyNumber: String = "",
            val penaltyCategory: String? = null,
            val penaltyStatus: String? = null,
            val penaltyCreationDate: String? = null,
            val penaltyExpiryDate: String? = null,
            val lateSubmissions: List<LateSubmission> = emptyList(),
            val chargeReference: String? = null,
            val chargeAmount: Double? = null,
            val chargeOutstandingAmount: Double? = null,
            val chargeDueDate: String? = null,
        ) {
            /**
             * The VAT period comes from the first late submission only; with none listed, both
             * ends are null.
             */
            val vatPeriodFrom: String? get() = lateSubmissions.firstOrNull()?.taxPeriodStartDate
            val vatPeriodTo: String? get() = lateSubmissions.firstOrNull()?.taxPeriodEndDate
        }

        @Serializable
        data class LateSubmission(
            val taxPeriodStartDate: String? = null,
            val taxPeriodEndDate: String? = null,
            val taxPeriodDueDate: String? = null,
            val returnReceiptDate: String? = null,
        )
    }

    @Serializable
    data class LatePaymentPenalty(val details: List<VatPenaltyDetail> = emptyList()) {

        /**
         * One late payment penalty, with the billing period and due date of its principal charge;
         * the amounts paid and outstanding may be absent.
         */
        @Serializable
        data class VatPenaltyDetail(
            val penaltyCategory: String = "",
            val penaltyStatus: String = "",
            val penaltyAmountPosted: Double = 0.0,
            val penaltyAmountPaid: Double? = null,
            val penaltyAmountOutstanding: Double? = null,
            val penaltyChargeReference: String = "",
            val principalChargeBillingFrom: String = "",
            val principalChargeBillingTo: String = "",
            val principalChargeDueDate: String = "",
        )
    }
}
