package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments

/** Self-employments first, then UK property, then foreign property; within a type by trading name. */
class BusinessSummaryComparator : Comparator<BusinessSummary> {
    private val typeOrder = listOf("self-employment", "uk-property", "foreign-property")

    override fun compare(a: BusinessSummary, b: BusinessSummary): Int =
        compareValuesBy(a, b, { typeOrder.indexOf(it.typeOfBusiness).let { i -> if (i < 0) typeOrder.size else i } }, { it.tradingName }, { it.businessId })
}

/** VAT obligations by period start, earliest first (ISO dates sort as text). */
class ObligationDateComparator : Comparator<VatObligations.VatObligation> {
    override fun compare(a: VatObligations.VatObligation, b: VatObligations.VatObligation): Int = a.start.compareTo(b.start)
}

/** VAT payments by the date received, latest first; a payment with no date comes last. */
class PaymentDateComparator : Comparator<VatPayments.Payment> {
    override fun compare(a: VatPayments.Payment, b: VatPayments.Payment): Int = compareValues(b.received, a.received)
}
