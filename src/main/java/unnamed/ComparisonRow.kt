package unnamed

import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * One row of a flattened comparison of two sources, at its depth in the structure: a struct or a
 * list element ([index] of [count]), drawn as the label of its entry ([labelEntry]), or a value, the
 * first source's entry ([propertyEntry]) beside the second's ([newEntry]).
 */
data class ComparisonRow(
    val dataType: DataType,
    val depth: Int = 0,
    val labelEntry: Map.Entry<ValueMap, DataValue>? = null,
    val propertyEntry: Map.Entry<ValueMap, DataValue>? = null,
    val newEntry: Map.Entry<ValueMap, DataValue>? = null,
    val index: Int = 0,
    val count: Int = 1,
    val isIncluded: Boolean = true,
) {
    /** The value's entry in the first source, where the row is the value of that name. */
    fun getEntry(name: String): Map.Entry<ValueMap, DataValue>? = propertyEntry?.takeIf { NameMatcher.matchesName(it.key, name) }
}
