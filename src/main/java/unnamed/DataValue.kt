/*
 * Base of every cell value: it holds the two provenance strings and derives a number from the text
 * form that subclasses give through toString.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.DataType

/**
 * A value read from the user's file or from the tax authority, with where it came from: the
 * cell reference ("Sheet!B3", or "!HMRC") and the path of its file (or the url it was fetched
 * from). Callers name these two under several names, kept here as plain aliases.
 */
abstract class DataValue(val cellReference: String, val path: String) {
    abstract val dataType: DataType
    fun dataType(): DataType = dataType

    /** The value as a number; text that is not a number reads as 0.0. */
    open fun asDouble(): Double = toString().toDoubleOrNull() ?: 0.0

    val sheetName: String get() = cellReference
    fun label(): String = cellReference

    /**
     * cellRef and meta return the path, while sheetName and label return the cell reference.
     */
    val cellRef: String get() = path
    fun meta(): String = path
}
