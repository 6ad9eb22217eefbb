/*
 * Exposes the top-level DateFormatter's date helpers under the names and types the screens call,
 * turning ISO text into kotlinx instants, tax years and signed day counts.
 */
package unnamed

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** The dates of the tabs and tables as the screens show and compare them. */
object DateFormats {
    /** Today's date against an ISO date: positive once it has passed, zero on the day, negative before. */
    fun compareNowTo(iso: String): Int = -unnamed.DateFormatter.daysUntil(iso)

    fun parseInstant(iso: String): Instant? = unnamed.DateFormatter.parseIsoInstant(iso)

    /**
     * This nested object has the same name as the top-level DateFormatter, so every call inside
     * names unnamed.DateFormatter in full to reach the top-level one.
     */
    object DateFormatter {
        /** The tax year that starts on the date, written "2025-26". */
        fun format(date: LocalDate): String = unnamed.DateFormatter.taxYearOf(date.toString())

        fun formatDate(iso: String): String = unnamed.DateFormatter.formatDate(iso)

        fun formatPeriod(start: String, end: String): String = unnamed.DateFormatter.formatPeriod(start, end)

        /** A timestamp as "05-Jul-2024 14:30" in the machine's time zone; "—" for none. */
        fun formatTimestamp(instant: Instant?): String =
            instant?.let { unnamed.DateFormatter.formatDateTime(it.toString()) } ?: "—"

        fun parseTimestamp(iso: String): Instant? = unnamed.DateFormatter.parseIsoInstant(iso)

        /** An ISO date against today: positive while it is to come, zero on the day, negative once passed. */
        fun compareToToday(iso: String): Int = unnamed.DateFormatter.daysUntil(iso)
    }
}
