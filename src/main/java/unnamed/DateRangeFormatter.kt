/*
 * Hands a start and end ISO date to DateFormatter.formatPeriod unchanged.
 */
package unnamed

/** A period for messages, e.g. "01-Jan-2024 - 31-Mar-2024". */
object DateRangeFormatter {
    fun getDateRangeFormatted(start: String, end: String): String = DateFormatter.formatPeriod(start, end)
}
