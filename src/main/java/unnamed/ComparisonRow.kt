package unnamed

import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * One row of a flattened comparison of two sources: a struct or list entry (drawn as a label) or a
 * value with its two sides (the source's text and the other's), at its depth in the structure.
 */
data class ComparisonRow(
    val label: String,
    val value: Pair<String, String>?,
    val dataType: DataType,
    val depth: Int = 0,
    val entry: Map.Entry<ValueMap, DataValue>? = null,
    val index: Int = 0,
    val count: Int = 1,
    val isIncluded: Boolean = true,
)
