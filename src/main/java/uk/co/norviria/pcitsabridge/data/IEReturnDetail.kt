/*
 * Turns a business's quarterly obligations into rows for tables and dialogs. The companion's of
 * sorts the API's details, numbers each by its quarter of the tax year, and copies its dates and
 * status. The getters then derive the status, the period text and the days left from those fields.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

/**
 * One quarterly (income and expenditure) obligation of a business, as the obligations table and
 * the quarterly update dialogs show it. Built from the Obligations API's detail for the business.
 */
@Serializable
data class IEReturnDetail(
    val periodStartIso: String,
    val periodEndIso: String,
    val dueByIso: String,
    val status: String,
    /** 1 to 4 within the tax year. */
    val quarter: Int,
    val receivedIso: String? = null,
) {
    /**
     * Open means "open" in any letter case, or "O"; any other status, empty included, counts as
     * fulfilled.
     */
    fun isOpen(): Boolean = status.equals("open", ignoreCase = true) || status == "O"

    fun isFulfilled(): Boolean = !isOpen()

    /** Fulfilled for a period that has not yet ended: a cumulative update that can still be updated. */
    fun isPartial(): Boolean = isFulfilled() && DateFormatter.daysUntil(periodEndIso) > 0

    /**
     * The property's default JVM getter would be named isOpen and clash with the function above,
     * so it is renamed; the two properties below are renamed for the same reason.
     */
    @get:JvmName("open")
    val isOpen: Boolean get() = isOpen()

    @get:JvmName("fulfilled")
    val isFulfilled: Boolean get() = isFulfilled()

    @get:JvmName("partial")
    val isPartial: Boolean get() = isPartial()

    val period: String get() = DateFormatter.formatPeriod(periodStartIso, periodEndIso)
    val dueBy: String get() = DateFormatter.formatDate(dueByIso)
    val dueInDays: Int get() = DateFormatter.daysUntil(dueByIso)
    val description: String get() = "Quarter $quarter"
    val state: String get() = if (isOpen()) "Open" else "Fulfilled"

    /**
     * Sorting compares the end dates as text, which keeps period order for dates written year
     * first.
     */
    companion object {
        /**
         * The business's obligations in period order, numbered by quarter of the tax year by the
         * month their period starts in (April is quarter 1, January quarter 4).
         */
        fun of(details: List<IncomeAndExpenditureObligations.ObligationDetail>): List<IEReturnDetail> =
            details.sortedBy { it.periodEndDate }.map {
                val month = DateFormatter.toMonth(it.periodStartDate)
                // With months numbered 1 to 12, (month + 8) % 12 / 3 + 1 works like this: April
                // gives 12 % 12 = 0, quarter 1; July gives 15 % 12 = 3, quarter 2; January gives
                // 9, quarter 4; March gives 11, quarter 4.
                IEReturnDetail(it.periodStartDate, it.periodEndDate, it.dueDate, it.status, (month + 8) % 12 / 3 + 1, it.receivedDate)
            }
    }
}
