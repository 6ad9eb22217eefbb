package unnamed

import java.time.LocalDate

object DateFormatter {
    /** The UK tax year that today falls in, written "2024-25"; a tax year starts on 6 April. */
    fun currentTaxYear(): String {
        val today = LocalDate.now()
        val start = if (today < LocalDate.of(today.year, 4, 6)) today.year - 1 else today.year
        return "%d-%02d".format(start, (start + 1) % 100)
    }
}
