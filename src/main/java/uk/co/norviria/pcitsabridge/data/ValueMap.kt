package uk.co.norviria.pcitsabridge.data

/**
 * One known field of a data struct: its key (the full path inside the struct, e.g.
 * "periodIncome.turnover"), its type, and the other names a spreadsheet may give it.
 * Fields compare by identity; DataStruct pairs them by name where it needs to.
 */
class ValueMap(
    val name: String,
    val displayName: String = "",
    val dataType: DataType = DataType.STRING,
    val mapType: MapType = MapType.VALUE,
    val aliases: List<String> = emptyList(),
    val validPattern: String = "",
    val elementNames: String = "",
    val required: Boolean = false
) {
    override fun toString(): String = name
}
