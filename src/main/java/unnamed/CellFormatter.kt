package unnamed

/** Where a value came from, for messages: its cell reference and the file (or url) that holds it. */
object CellFormatter {
    fun format(dataValue: DataValue): String =
        if (dataValue.path.isEmpty()) dataValue.cellReference else "${dataValue.cellReference} in ${dataValue.path}"
}
