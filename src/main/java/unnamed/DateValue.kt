/*
 * Holds dates as ISO text: the main constructor rewrites day/month/year text, and the DataValue
 * constructor first turns a number into a date by counting days from the spreadsheet epoch.
 */
package unnamed

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import uk.co.norviria.pcitsabridge.data.DataType

/**
 * A date held as ISO text (yyyy-MM-dd). Text in the UK day/month/year form is turned into ISO;
 * a number is read as a spreadsheet date serial (days after 30 December 1899).
 */
class DateValue(value: String, cellReference: String, path: String) :
    BaseCell<String>(toIso(value), cellReference, path) {

    /**
     * Only this constructor reads serials, and the fraction of the day is dropped: 1 gives
     * 1899-12-31 and 2.75 gives 1900-01-01.
     */
    constructor(dataValue: DataValue) : this(
        if (dataValue.dataType == DataType.DOUBLE) EXCEL_EPOCH.plusDays(dataValue.asDouble().toLong()).toString()
        else dataValue.toString(),
        dataValue.cellReference,
        dataValue.path
    )

    override val dataType: DataType get() = DataType.DATE

    companion object {
        private val EXCEL_EPOCH: LocalDate = LocalDate.of(1899, 12, 30)
        private val UK_DATE = DateTimeFormatter.ofPattern("d/M/uuuu")

        /**
         * "5/7/2024" becomes "2024-07-05"; text that does not fit the pattern is kept as it is,
         * trimmed.
         */
        private fun toIso(text: String): String =
            runCatching { LocalDate.parse(text.trim(), UK_DATE).toString() }.getOrDefault(text.trim())
    }
}
