/*
 * Builds a flat list of comparison rows from two entry sets by walking both at once. It recurses
 * into nested structs and list items with the depth increased by one. Keys are collected from both
 * sides, so an entry present on only one side still gets a row, with the other side null.
 */
package unnamed

import kotlin.math.max
import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * Lays two sets of entries (a calculation and its adjusted copy) side by side as the rows that show
 * them: entries paired by name, structs and lists of structs opened into rows one level deeper.
 */
object SetMerger {
    fun merge(entries: Set<Map.Entry<ValueMap, DataValue>>?, newEntries: Set<Map.Entry<ValueMap, DataValue>>?, depth: Int): List<ComparisonRow> = buildList {
        // Keys keep first-seen order, old set first. distinct compares whole keys, while the
        // lookups below match by name.
        for (key in (entries.orEmpty() + newEntries.orEmpty()).map { it.key }.distinct()) {
            // Null when this side has no entry of that name. The same holds for newEntry on the
            // new side.
            val entry = entries?.firstOrNull { it.key.matchesNameOf(key) }
            val newEntry = newEntries?.firstOrNull { it.key.matchesNameOf(key) }
            when (key.dataType) {
                DataType.STRUCT -> {
                    val struct = (entry?.value as? DataStructValue)?.content()
                    val newStruct = (newEntry?.value as? DataStructValue)?.content()
                    // A struct that is empty or missing on both sides adds no rows, not even its
                    // label row.
                    if (struct?.hasData() == true || newStruct?.hasData() == true) {
                        add(ComparisonRow(DataType.STRUCT, depth, labelEntry = entry ?: newEntry))
                        addAll(merge(struct?.dataEntries, newStruct?.dataEntries, depth + 1))
                    }
                }
                DataType.LIST -> {
                    val items = (entry?.value as? ListValue)?.content().orEmpty()
                    val newItems = (newEntry?.value as? ListValue)?.content().orEmpty()
                    // Rows run to the longer list. For example, 3 old items against 1 new item
                    // gives indices 0 to 2, with the new side empty from index 1.
                    val count = max(items.size, newItems.size)
                    for (index in 0 until count) {
                        // Each item gets a label row carrying its index and the count, followed by
                        // its fields one level deeper. An item that is not a struct adds only its
                        // label row.
                        add(ComparisonRow(DataType.LIST, depth, labelEntry = entry ?: newEntry, index = index, count = count))
                        addAll(merge((items.getOrNull(index) as? DataStructValue)?.content()?.dataEntries,
                            (newItems.getOrNull(index) as? DataStructValue)?.content()?.dataEntries, depth + 1))
                    }
                }
                else -> add(ComparisonRow(key.dataType, depth, propertyEntry = entry, newEntry = newEntry))
            }
        }
    }
}
