/*
 * Parses ISO dates and date-times leniently and formats them as day-month-year text in English,
 * turning text that does not parse back unchanged or into 0. It also works out UK tax years from 6
 * April to 5 April. Date-times read with an offset or as instants are moved into the machine's
 * time zone, and "today" is always the machine's local date.
 */
package unnamed

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.time.ExperimentalTime

object DateFormatter {
    /** The UK tax year that today falls in, written "2024-25"; a tax year starts on 6 April. */
    fun currentTaxYear(): String {
        val today = LocalDate.now()
        // On 5 April the tax year started the year before, and from 6 April it starts this year; a
        // start of 2008 is written "2008-09".
        val start = if (today < LocalDate.of(today.year, 4, 6)) today.year - 1 else today.year
        return "%d-%02d".format(start, (start + 1) % 100)
    }

    private val dateText = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH)
    private val dateTimeText = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.ENGLISH)

    /** Callers that format through DateFormatter.formatter reach format() here. */
    val formatter: DateFormatter get() = this

    /**
     * Only the first ten characters are read, so a full date-time also yields its date.
     */
    private fun parseDate(iso: String): LocalDate? = runCatching { LocalDate.parse(iso.trim().take(10)) }.getOrNull()

    /**
     * Tries an offset date-time, then an instant with a Z, then a local date-time without a zone,
     * and the first that parses wins.
     */
    private fun parseDateTime(iso: String): LocalDateTime? = iso.trim().let { text ->
        runCatching { OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
            ?: runCatching { Instant.parse(text).atZone(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text) }.getOrNull()
    }

    /** An ISO date as "05-Jul-2024", or an ISO date-time as "05-Jul-2024 14:30"; other text comes back as it is. */
    fun format(iso: String): String =
        if (iso.trim().length > 10) formatDateTime(iso) else formatDate(iso)

    fun formatDate(iso: String): String = parseDate(iso)?.format(dateText) ?: iso

    /**
     * A date-only text fails as a date-time and falls back to formatDate, so "2024-07-05" still
     * formats.
     */
    fun formatDateTime(iso: String): String = parseDateTime(iso)?.format(dateTimeText) ?: formatDate(iso)

    fun formatPeriod(start: String, end: String): String = "${formatDate(start)} - ${formatDate(end)}"

    /** A period that has no end yet reads "from <start>". */
    fun formatRange(start: String?, end: String?): String =
        if (end.isNullOrBlank()) "from ${formatDate(start ?: "")}" else formatPeriod(start ?: "", end)

    /** Today as an ISO date. */
    fun currentDate(): String = LocalDate.now().toString()

    /** The date that a period end outside the running quarters falls back to: today. */
    fun defaultDate(): String = currentDate()

    /** The month (1 to 12) of an ISO date, or 0 when it does not parse. */
    fun toMonth(iso: String): Int = parseDate(iso)?.monthValue ?: 0

    /** Days from today to an ISO date; negative once it has passed, 0 when it does not parse. */
    fun daysUntil(iso: String): Int =
        parseDate(iso)?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).toInt() } ?: 0

    /** An ISO date or date-time as milliseconds since 1970, or 0 when it does not parse. */
    fun toMillis(iso: String): Long =
        parseDateTime(iso)?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            ?: parseDate(iso)?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0L

    /** An ISO date as a number that sorts by date (its epoch day), or Long.MIN_VALUE when it does not parse. */
    fun isoToLong(iso: String): Long = parseDate(iso)?.toEpochDay() ?: Long.MIN_VALUE

    /** An ISO date or date-time as an instant, or null when it does not parse. */
    @OptIn(ExperimentalTime::class)
    fun parseIsoInstant(iso: String): kotlin.time.Instant? =
        toMillis(iso).takeIf { it != 0L || parseDate(iso) != null }?.let { kotlin.time.Instant.fromEpochMilliseconds(it) }

    /** The tax year that an ISO date falls in, written "2024-25". */
    fun taxYearOf(isoDate: String): String {
        // Throws when the first ten characters are not an ISO date.
        val date = LocalDate.parse(isoDate.take(10))
        val start = if (date < LocalDate.of(date.year, 4, 6)) date.year - 1 else date.year
        return "%d-%02d".format(start, (start + 1) % 100)
    }

    /** The first and last day of a tax year written "2024-25": 6 April 2024 and 5 April 2025. */
    fun createLocalDateTax(taxYear: String): Pair<LocalDate, LocalDate> {
        // The first four characters must be digits, or toInt throws.
        val start = taxYear.take(4).toInt()
        return LocalDate.of(start, 4, 6) to LocalDate.of(start + 1, 4, 5)
    }
}
