/*
 * Describes a known field that spreadsheet values are mapped to, and gives it an identity by the
 * last part of its key so it can be used as a map key or in a set.
 */
package uk.co.norviria.pcitsabridge.data

/**
 * One known field of a data struct: its key (the full path inside the struct, e.g.
 * "periodIncome.turnover"), its type, and the other names a spreadsheet may give it.
 * Fields are equal when their names inside their own struct (the last part of the key) are, so
 * the same field of two structs (a calculation and its adjusted copy) pairs up.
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
    /**
     * "periodIncome.turnover" and "adjustedIncome.turnover" are equal because both end in
     * "turnover"; a key with no dot compares whole. hashCode uses the same part, so equal fields
     * hash alike.
     */
    override fun equals(other: Any?): Boolean = other is ValueMap && other.name.substringAfterLast('.') == name.substringAfterLast('.')
    override fun hashCode(): Int = name.substringAfterLast('.').hashCode()
}
