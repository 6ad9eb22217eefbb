package unnamed

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object DateFormatter {
    private val displayDate = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH)

    /** The UK tax year that today falls in, written "2024-25"; a tax year starts on 6 April. */
    fun currentTaxYear(): String {
        val today = LocalDate.now()
        val start = if (today < LocalDate.of(today.year, 4, 6)) today.year - 1 else today.year
        return "%d-%02d".format(start, (start + 1) % 100)
    }

    /** The first and last day of a tax year written "2024-25": 6 April 2024 and 5 April 2025. */
    fun createLocalDateTax(taxYear: String): Pair<LocalDate, LocalDate> {
        val start = taxYear.substringBefore("-").toInt()
        return LocalDate.of(start, 4, 6) to LocalDate.of(start + 1, 4, 5)
    }

    /** The tax year that an ISO date falls in, written "2024-25". */
    fun taxYearOf(isoDate: String): String {
        val date = LocalDate.parse(isoDate.take(10))
        val start = if (date < LocalDate.of(date.year, 4, 6)) date.year - 1 else date.year
        return "%d-%02d".format(start, (start + 1) % 100)
    }

    /** An ISO date ("2024-04-06") as "06-Apr-2024"; text that is no ISO date is given back as it is. */
    fun formatDate(isoDate: String): String =
        runCatching { LocalDate.parse(isoDate.take(10)).format(displayDate) }.getOrDefault(isoDate)

    fun formatPeriod(startIso: String, endIso: String): String = "${formatDate(startIso)} - ${formatDate(endIso)}"

    /** Days from today to an ISO date, negative once it has passed. */
    fun daysUntil(isoDate: String): Int =
        runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(isoDate.take(10))).toInt() }.getOrDefault(0)
}
