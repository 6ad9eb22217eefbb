package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max
import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * Draws rows for a set of entries, or for two sets side by side while comparing, recursing into
 * structs and lists of structs.
 */
@Composable
fun SourceComparisonRows(
    prefix: String = "",
    entries: Collection<Map.Entry<ValueMap, DataValue>>,
    newEntries: Collection<Map.Entry<ValueMap, DataValue>>?,
    displayControl: DisplayControl
) {
    if (!displayControl.isComparing()) {
        // if not comparing just call SourceValueRows which iterates through collection
        SourceValueRows(prefix, entries, displayControl)
    } else {
        // Keys from both sides go into one set so that an entry present on only one side still
        // gets a row. Each side is then looked up by name rather than by key equality.
        val collated = (entries.map { it.key } + (newEntries?.map { it.key } ?: listOf())).toSet()
        collated.forEach { valueMap ->
            val mapEntry = entries.find { it.key.matchesNameOf(valueMap) }
            val newMapEntry = newEntries?.find { it.key.matchesNameOf(valueMap) }
            // If neither side has an entry matching this name, the key is skipped.
            val referenceEntry = mapEntry ?: newMapEntry ?: return@forEach
            val referenceDataType = valueMap.dataType
            when (referenceDataType) {
                DataType.STRUCT -> {
                    val mapDataStruct = (mapEntry?.value as? DataStructValue)?.content()
                    val newMapDataStruct = (newMapEntry?.value as? DataStructValue)?.content()
                    // shown when either side has data and the sides differ, or matches are to be shown too
                    val match = (mapDataStruct?.hasData() == true || newMapDataStruct?.hasData() == true)
                            && (displayControl.showMatching() || mapDataStruct?.isDataMatch(newMapDataStruct) == false)
                    if (match) {
                        // Spacing shrinks as nesting deepens: an empty prefix gives 16 / 1 = 16dp,
                        // "  " gives 8dp and "    " gives 4dp. The divisor is held at one or more
                        // so an empty prefix cannot divide by zero.
                        val prefixLiteral = 16 / prefix.length.coerceAtLeast(1)
                        Spacer(Modifier.height(prefixLiteral.dp))
                        sourceLabelRow(prefix, referenceEntry, "", displayControl)
                        SourceComparisonRows(
                            "  " + prefix,
                            mapDataStruct?.dataEntries ?: listOf(),
                            newMapDataStruct?.dataEntries ?: listOf(),
                            displayControl
                        )
                    }
                }
                DataType.LIST -> {
                    val listValue = (mapEntry?.value as? ListValue)
                    val newListValue = (newMapEntry?.value as? ListValue)
                    // The element type is taken from the first element of the old list, or of the
                    // new list if there is no old one. If both lists are empty, no rows are drawn
                    // for the entry.
                    val childDataType = (listValue ?: newListValue)
                        ?.content()
                        ?.firstOrNull()
                        ?.dataType() ?: return@forEach
                    when (childDataType) {
                        DataType.STRUCT -> {
                            val listSize = listValue?.content()?.size ?: 0
                            val newListSize = newListValue?.content()?.size ?: 0
                            // Iterating up to the longer list shows elements that exist on only
                            // one side.
                            val maxListSize = max(listSize, newListSize)
                            for (index in 0 until maxListSize) {
                                // Numbering is one-based and only added when there are several
                                // elements; three elements give " [1]", " [2]", " [3]".
                                val suffix = if (maxListSize > 1) " [${index + 1}]" else ""
                                Spacer(Modifier.height(8.dp))
                                sourceLabelRow(prefix, referenceEntry, suffix, displayControl)

                                // Past the end of the old list this is null, so its side shows no
                                // entries.
                                val dataStructValue = listValue?.content()
                                    ?.getOrNull(index) as? DataStructValue
                                // a missing new element is compared against an empty copy of the old one
                                val newDataStructValue = newListValue?.content()
                                    ?.getOrNull(index) as? DataStructValue
                                    ?: dataStructValue?.let {
                                        DataStructValue(it.content().createEmpty(), it.label(), it.meta())
                                    }

                                SourceComparisonRows(
                                    "  ",
                                    dataStructValue?.content()?.dataEntries ?: listOf(),
                                    newDataStructValue?.content()?.dataEntries ?: listOf(),
                                    displayControl
                                )
                            }
                        }
                        else -> Text("TBD non struct list element!!!")
                    }
                }
                else -> {
                    // Scalar entries get a single row, and either side may be null.
                    sourceComparisonRow(prefix, mapEntry, newMapEntry, displayControl)
                }
            }
        }
    }
}

@Composable
fun SourceValueRows(
    prefix: String = "",
    entries: Collection<Map.Entry<ValueMap, DataValue>>,
    displayControl: DisplayControl
) {
    entries.forEach { mapEntry ->
        val referenceDataEntry = mapEntry.key
        val referenceDataValue = mapEntry.value
        when (referenceDataEntry.dataType) {
            DataType.STRUCT -> {
                // A value that is not a struct, or a struct with no content, draws nothing.
                val dataStructValue = (referenceDataValue as? DataStructValue)?.content() ?: return@forEach
                // Structs without data are left out entirely, including their label.
                if (dataStructValue.hasData()) {
                    val prefixLiteral = 16 / prefix.length.coerceAtLeast(1)
                    Spacer(Modifier.height(prefixLiteral.dp))
                    sourceLabelRow(prefix, mapEntry, "", displayControl)
                    SourceValueRows(
                        "  " + prefix,
                        dataStructValue.dataEntries,
                        displayControl
                    )
                }
            }
            DataType.LIST -> {
                val listValue = (referenceDataValue as? ListValue)
                val listValueContent = listValue?.content() ?: return@forEach

                listValueContent.firstOrNull()?.dataType()?.let { childDataType ->
                    when (childDataType) {
                        DataType.STRUCT -> {
                            for (index in listValueContent.indices) {
                                val suffix = if (listValueContent.size > 1) " [${index + 1}]" else ""
                                Spacer(Modifier.height(8.dp))
                                sourceLabelRow(prefix, mapEntry, suffix, displayControl)

                                val childValue = listValueContent.getOrNull(index) as? DataStructValue
                                SourceValueRows(
                                    "  ",
                                    childValue?.content()?.dataEntries ?: listOf(),
                                    displayControl
                                )
                            }
                        }
                        else -> Text("TBD non struct list element!!!")
                    }
                }
            }
            else -> sourceValueRow(prefix, mapEntry, displayControl)
        }
    }
}
