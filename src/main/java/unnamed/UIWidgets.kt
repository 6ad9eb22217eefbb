/*
 * Provides shared Compose pieces: styled titles, the submit step and its result, dotted
 * label-value rows, rows that list one data source or compare two, the chip row that edits the
 * display control, and a bordered table of return and obligation cells. Comparison runs from
 * SourceComparisonRows through entry-level rows, which derive names and source text from each
 * value's path and cell reference, down to string-level rows that draw. Chips never mutate the
 * display control; they pass a flipped copy to the caller. buildRows prebuilds cell lambdas for
 * CompactTable, and quarter cells pass a colour to their row's name cell through a shared LongRef.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast
import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.VatAccountState
import uk.co.norviria.pcitsabridge.data.VatObligations

/**
 * A semi-bold titleLarge text in the theme's default colour. CardTitle and StatusText use the same
 * style but add the primary colour.
 */
@Composable
fun TitleLarge(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** The title at the top of a card. */
@Composable
fun CardTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** The title of a section of a dialog. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.headlineSmall,
    )
}

/**
 * Semi-bold titleMedium text, used as the heading inside submitSection.
 */
@Composable
fun TitleMedium(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
fun StatusText(
    text: String,
    modifier: Modifier = Modifier
) {
    // Same style as TitleLarge plus the primary color, so status lines match title size.
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

// Builds the composable content of the submit step; onSubmitOverride, when given, replaces onSubmit.
fun submitSection(
    description: String = "",
    title: String = "SUBMIT",
    buttonText: String = "Send to HMRC",
    enabled: Boolean = true,
    onSubmit: () -> Unit = {},
    onSubmitOverride: (() -> Unit)? = null,
    onAfterSubmit: () -> Unit = {},
): @Composable () -> Unit = {
    Column {
        // The returned lambda captures all arguments when submitSection is called, so callers must
        // rebuild it to change any of them.
        TitleMedium(title)
        // An empty description adds no Text, so no blank line appears under the title.
        if (description.isNotEmpty()) {
            Text(text = description)
        }
        // The chosen submit handler runs before onAfterSubmit. If it throws, onAfterSubmit is
        // skipped. Disabling the button blocks both.
        Button(
            onClick = {
                (onSubmitOverride ?: onSubmit)()
                onAfterSubmit()
            },
            enabled = enabled,
        ) {
            Text(text = buttonText)
        }
    }
}

/**
 * Draws the declaration line, a result heading and an indented status line chosen by the
 * submission state. Any state other than waiting, success or failure shows the prompt to press the
 * submit button.
 */
@Composable
fun ResultSection(
    submissionProgress: SubmissionState,
) {
    // Test wording shows only in test mode with verbose off; verbose mode shows the real
    // declaration even for test submissions.
    val disclaimerNote = if (submissionProgress.isTestMode && !AccountManager.isVerbose()) {
        "I UNDERSTAND THIS IS TEST DATA"
    } else {
        "I DECLARE THAT THIS INFORMATION IS TRUE AND COMPLETE"
    }
    Text(
        text = disclaimerNote,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )
    // The heading repeats CardTitle's primary, semi-bold titleLarge styling inline rather than
    // calling it.
    Text(
        text = "Result of Submission",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
    // The 16dp start padding indents the status line under the heading.
    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Success and Failure stamp their own instant. The idle branch reuses the
        // test-mode-and-not-verbose check from the disclaimer, so both texts always agree; change
        // them together.
        when (submissionProgress) {
            is SubmissionState.HmrcWait -> Text(
                text = "Waiting for HMRC response...",
                style = MaterialTheme.typography.bodyLarge,
            )
            is SubmissionState.Success -> Text(
                text = "${TimeFormatter.formatDateTime(submissionProgress.instant, false)} - Successful ${if (submissionProgress.isTestMode) "test" else ""} submission with ID : ${submissionProgress.resultId}",
                color = SuccessColor,
                style = MaterialTheme.typography.bodyLarge,
            )
            is SubmissionState.Failure -> Text(
                text = "${TimeFormatter.formatDateTime(submissionProgress.instant, false)} - Failed submission : ${submissionProgress.error.message}",
                color = ErrorColor,
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> Text(
                text = if (submissionProgress.isTestMode && !AccountManager.isVerbose()) {
                    "Press 'Send to HMRC' to test your data against HMRC's test API"
                } else {
                    "Press 'Send to HMRC' to file the data with HMRC"
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Composable text with value column to the right
 * The gap between the label and the value is drawn in a faded colour
 */
@Composable
fun LabelledValue(label: String, value: String) {
    // Label and value share a 16sp bodyMedium style; the dots use onSurface at a fixed 25% alpha.
    val style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Text(text = label, style = style)

        // Weight 1 takes all width left between label and value, pushing the value to the right
        // edge.
        Box(modifier = Modifier
            .weight(1f)
            .align(Alignment.Bottom)
            .drawBehind { drawDotRow(color) }) {
            // Gives the filler box one text line of height so drawBehind has an area to draw the
            // dots in.
            Spacer(modifier = Modifier.height(style.lineHeight.value.dp))
        }

        // The value has no fixed width, so the dotted box shrinks or grows to absorb differences
        // in value length from row to row.
        Text(text = value, style = style, fontWeight = FontWeight.Medium)
    }
}

/**
 * Draws a flat, prepared list of comparison rows. The depth sets the indent at two spaces per
 * level, so depth 2 gives four spaces.
 */
@Composable
fun SourceComparisonRows(rows: List<ComparisonRow>, displayControl: DisplayControl) {
    // Rows are filtered before drawing, so excluded rows leave no spacer or label behind.
    val includedRows = rows.filter { it.isIncluded }
    for (row in includedRows) {
        // source indentation is a string of spaces
        val indent = " ".repeat(row.depth * 2)

        // List and struct rows draw only a label; every other data type draws one comparison row
        // from its property and new entries.
        when (row.dataType) {
            DataType.LIST -> {
                // The list position is shown 1-based and only when the list holds more than one
                // entry, so index 0 of 3 shows " [1]".
                val listIndexSpec = if (row.count > 1) " [${row.index + 1}]" else ""
                SourceLabelRow(indent, row.labelEntry, listIndexSpec, displayControl)
            }

            DataType.STRUCT -> SourceLabelRow(indent, row.labelEntry, "", displayControl)
            else -> SourceComparisonRow(indent, row.propertyEntry, row.newEntry, displayControl)
        }
    }
}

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
        // toSet keeps first-appearance order, so rows follow the old side's order and keys found
        // only on the new side come after them.
        collated.forEach { valueMap ->
            val mapEntry = entries.find { it.key.matchesNameOf(valueMap) }
            val newMapEntry = newEntries?.find { it.key.matchesNameOf(valueMap) }
            // If neither side has an entry matching this name, the key is skipped.
            val referenceEntry = mapEntry ?: newMapEntry ?: return@forEach
            // The branch follows the collated key's declared type, not the runtime class of either
            // value.
            val referenceDataType = valueMap.dataType
            when (referenceDataType) {
                DataType.STRUCT -> {
                    // A value that is not a DataStructValue counts as no struct on that side,
                    // which leaves that side's children empty.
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
                        // The label comes from whichever side has the entry, old side first.
                        SourceLabelRow(prefix, referenceEntry, "", displayControl)
                        // Children recurse with two more spaces of prefix. A missing side becomes
                        // an empty list, so its scalar rows show "absent".
                        SourceComparisonRows(
                            "  " + prefix,
                            mapDataStruct?.dataEntries ?: listOf(),
                            newMapDataStruct?.dataEntries ?: listOf(),
                            displayControl
                        )
                    }
                }
                DataType.LIST -> {
                    // Safe casts turn a missing entry or a non-list value into null, and that side
                    // then counts as size zero.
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
                                // Every element gets an 8dp gap before its label, regardless of
                                // nesting depth.
                                Spacer(Modifier.height(8.dp))
                                // Each element repeats the list entry's own label with its
                                // position suffix, so elements are headed by the list's name.
                                SourceLabelRow(prefix, referenceEntry, suffix, displayControl)

                                // Past the end of the old list this is null, so its side shows no
                                // entries.
                                val dataStructValue = listValue?.content()
                                    ?.getOrNull(index) as? DataStructValue
                                // a missing new element is compared against an empty copy of the old one
                                val newDataStructValue = newListValue?.content()
                                    ?.getOrNull(index) as? DataStructValue
                                    ?: dataStructValue?.let {
                                        // The empty copy keeps the old element's label and meta,
                                        // and its content comes from createEmpty on the old
                                        // content.
                                        DataStructValue(it.content().createEmpty(), it.label(), it.meta())
                                    }

                                // Element children restart at a fixed two-space prefix rather than
                                // extending the current one. Their struct spacing is therefore
                                // always 16 / 2 = 8dp.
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
                    SourceComparisonRow(prefix, mapEntry, newMapEntry, displayControl)
                }
            }
        }
    }
}

/**
 * Lists one source's entries without comparison. Structs with data recurse with two more spaces,
 * lists of structs repeat the label per element, and every other type draws one value row.
 */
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
                    SourceLabelRow(prefix, mapEntry, "", displayControl)
                    SourceValueRows(
                        "  " + prefix,
                        dataStructValue.dataEntries,
                        displayControl
                    )
                }
            }
            DataType.LIST -> {
                val listValue = (referenceDataValue as? ListValue)
                // A non-list value or null content skips the entry without drawing anything.
                val listValueContent = listValue?.content() ?: return@forEach

                // An empty list has no first element, so the let block never runs and not even the
                // entry's label is drawn.
                listValueContent.firstOrNull()?.dataType()?.let { childDataType ->
                    when (childDataType) {
                        DataType.STRUCT -> {
                            // Only the first element's type is checked. A later element that is
                            // not a struct still gets its label, but no children.
                            for (index in listValueContent.indices) {
                                val suffix = if (listValueContent.size > 1) " [${index + 1}]" else ""
                                Spacer(Modifier.height(8.dp))
                                SourceLabelRow(prefix, mapEntry, suffix, displayControl)

                                // Within indices getOrNull always finds an element; the safe cast
                                // is what turns a non-struct element into null.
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
            else -> SourceValueRow(prefix, mapEntry, displayControl)
        }
    }
}

/**
 * Draws a single-value row, with no new value, from a pair holding a computed source and a group
 * value; the label is the prefix alone.
 */
@Composable
fun SourceComparisonRow(
    prefix : String,
    sourceName : String,
    sourceRowPair : Pair<String, String>?,
    display: DisplayControl
) {

    val sourceRowDisplay = when (sourceRowPair) {
        // A missing pair still forces the row to show, so the other side's presence is visible.
        null -> display.copy(mustDisplayBecausePresentElsewhere = true)
        else -> display
    }

    // In compare-only mode, the row is left out unless eitherSourcePresent is set.
    if (sourceRowDisplay.compareOnlyMode && !sourceRowDisplay.eitherSourcePresent)
        return

    // Up to three parts are joined, each switched by its own view mode. With all modes on, source
    // "s" and value "g1!42" give "[s]g1!42"; with only the value mode on they give "42".
    val targetText = if (sourceRowPair != null) {
        val computedSource = sourceRowPair.first
        val groupValue = sourceRowPair.second
        val targetTextSuffix = run {
            val sourceText =
                if (sourceRowDisplay.viewSourceMode && computedSource.isNotBlank()) "[$computedSource]" else ""
            val groupText =
                if (sourceRowDisplay.viewGroupMode)
                    // A value with no "!" has no group part, so groupText stays empty. For
                    // example, "g1!42" gives "g1!" and "42", while "42" gives "" and "42".
                    groupValue.substringBefore("!", "")
                        .run { if (isEmpty()) "" else "$this!" }
                else ""
            // substringAfter returns the whole string when there is no "!", so a value "42" still
            // shows as "42".
            val valueText =
                if (sourceRowDisplay.viewValueMode) groupValue.substringAfter("!") else ""
            sourceText + groupText + valueText
        }
        targetTextSuffix
    } else "Not Present"

    // sourceName is drawn in the value column and the built text in the source column.
    SourceComparisonRow(prefix, sourceName, null, targetText, sourceRowDisplay)

}

@Composable
fun SourceComparisonRow(
    prefix: String? = "",
    base: Map.Entry<ValueMap, DataValue>?,
    newEntry: Map.Entry<ValueMap, DataValue>?,
    display: DisplayControl
) {

    // Outside comparison mode, only base is shown and newEntry is ignored.
    if (!display.comparisonMode) { //not a comparison? Use the whole-source version
        SourceValueRow(prefix, base, display)
        return
    }

    // The name comes from base first, then newEntry, so a row present on one side only is still
    // labelled.
    val formalName =
        base?.key?.let { NameMatcher.displayNameOf(it) }
            ?: newEntry?.key?.let { NameMatcher.displayNameOf(it) }
            ?: "???Name"

    // Both sides are compared through their toString text, so values with equal text count as the
    // same.
    val sourceText = base?.value?.toString() ?: "absent"

    val mergeText = newEntry?.value?.toString() ?: "absent"
    // Identical values leave the row out unless compareIdenticals asks to show them as
    // "unchanged".
    val differingText =
        if (mergeText != sourceText) mergeText
        else when {
            // When both sides are absent the texts are equal, so such a row is either shown as
            // unchanged or dropped here.
            display.compareIdenticals -> "unchanged"
            else -> return
        }

    // The newEntry value takes precedence, and base is used only when newEntry is absent.
    val sourceRowPair = newEntry?.value ?: base?.value
    val sourceRowDisplay = when (sourceRowPair) {
        null ->
            display.copy(mustDisplayBecausePresentElsewhere = true)
        else -> display
    }

    if (sourceRowDisplay.compareOnlyMode && !sourceRowDisplay.eitherSourcePresent)
        return

    // Builds the same three-part text as the pair overload, from the chosen value's path and
    // cellReference. Here only an empty path, not a blank one, hides the source part.
    val targetText = if (sourceRowPair != null) {
        val computedSource = sourceRowPair.path
        val groupValue = sourceRowPair.cellReference
        val targetTextSuffix = run {
            val sourceText =
                if (sourceRowDisplay.viewSourceMode && computedSource.isNotEmpty()) "[$computedSource]" else ""
            val groupText =
                if (sourceRowDisplay.viewGroupMode)
                    groupValue.substringBefore("!", "")
                        .run { if (isEmpty()) "" else "$this!" }
                else ""
            val valueText =
                if (sourceRowDisplay.viewValueMode) groupValue.substringAfter("!") else ""
            sourceText + groupText + valueText
        }
        targetTextSuffix
    } else "Not Present"

    // The label joins prefix and display name. The old text goes in the value column, and the new
    // text, or "unchanged", becomes the new value.
    SourceComparisonRow(prefix + formalName, sourceText, differingText, targetText, sourceRowDisplay)

}

/**
 * Draws one entry of a single source. The label is prefix plus display name, and the source column
 * uses the same three-part text as the comparison rows.
 */
@Composable
fun SourceValueRow(
    prefix: String? = "",
    entry: Map.Entry<ValueMap, DataValue>?,
    display: DisplayControl
) {

    // This check runs before any lookup, so in compare-only mode nothing is drawn unless
    // eitherSourcePresent is set.
    if (display.compareOnlyMode && !display.eitherSourcePresent) return

    val formalName =
        entry?.key?.let { NameMatcher.displayNameOf(it) } ?: "???Name"

    val dataValue = entry?.value
    // A missing value leaves the value column empty while the source column reads "Not Present".
    val valueText = dataValue?.toString() ?: ""

    // A missing value is shown as "Not Present" only when eitherSourcePresent is set; otherwise no
    // row is drawn.
    val (text, controlMode) = if (dataValue != null) {
        val computedSource = dataValue.path
        val groupValue = dataValue.cellReference
        val targetTextSuffix = run {
            val sourceText =
                if (display.viewSourceMode && computedSource.isNotEmpty()) "[$computedSource]" else ""
            val groupText =
                if (display.viewGroupMode) groupValue.substringBefore("!", "")
                    .run { if (isEmpty()) "" else "$this!" } else ""
            val valueText =
                if (display.viewValueMode) groupValue.substringAfter("!") else ""
            sourceText + groupText + valueText
        }
        targetTextSuffix to display
    } else if (display.eitherSourcePresent) {
        "Not Present" to display.copy(mustDisplayBecausePresentElsewhere = true)
    } else return

    SourceValueRow(prefix + formalName, valueText, text, controlMode)

}

/**
 * Heads a struct or list entry with prefix, display name and postfix, where the postfix is a
 * position such as " [2]". "???Name" is used when there is no entry.
 */
@Composable
fun SourceLabelRow(
    prefix: String? = "",
    entry: Map.Entry<ValueMap, DataValue>?,
    postfix: String? = "",
    display: DisplayControl
) {
    val formalName = entry?.key?.let { NameMatcher.displayNameOf(it) } ?: "???Name"
    SourceLabelRow(prefix + formalName + postfix, display)
}

/**
 * Draws one row: label, dotted leader, current value, optional new value, then a second leader and
 * the source. A null value shows "absent"; a null newVal draws no arrow.
 */
@Composable
fun SourceComparisonRow(
    label: String,
    value: String?,
    newVal: String? = null,
    source: String,
    displayControl: DisplayControl,
) {
    // Hidden rows are drawn only when forced, and then at 0.55 alpha.
    if (displayControl.isHidden() && !displayControl.isForced()) return

    // A newVal equal to value is not a change: it shows "unchanged" when isChanged() is set,
    // otherwise the whole row is skipped.
    val adjustedNewVal =
        if (newVal != null && newVal == value) {
            if (displayControl.isChanged()) {
                "unchanged"
            } else {
                return
            }
        } else {
            newVal
        }
    // The alpha applies to all row text, but the dotted leaders always stay at 25%.
    val alpha = if (displayControl.isHidden()) 0.55f else 1f
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
    val dotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Fixed widths here and on the value texts keep the columns aligned from row to row.
        Row(modifier = Modifier.width(540.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = textStyle)

            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .align(Alignment.Bottom)
                        .drawBehind {
                            // Dotted leader line along the bottom edge
                            drawLine(
                                color = dotColor,
                                start = Offset(0f, size.height),
                                end = Offset(size.width, size.height),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 4.dp.toPx())),
                            )
                        },
                contentAlignment = Alignment.TopStart,
            ) {
                // Gives the box one text line of height; with no content it would have zero
                // height, and the leader line drawn at its bottom edge would not line up with the
                // text.
                Spacer(Modifier.height(textStyle.lineHeight.value.dp))
            }
            // The value column is a fixed 120dp and end-aligned, so values line up on their right
            // edge; null is shown as "absent".
            Text(
                value ?: "absent",
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                style = textStyle,
                modifier = Modifier.requiredWidth(120.dp),
            )

            if (adjustedNewVal != null) {
                // "unchanged" is drawn at normal weight so it stands apart from real new values,
                // which use medium weight.
                Text(
                    " -> $adjustedNewVal",
                    fontWeight = if (adjustedNewVal == "unchanged") FontWeight.Normal else FontWeight.Medium,
                    textAlign = TextAlign.End,
                    style = textStyle,
                    modifier = Modifier.requiredWidth(140.dp).padding(end = 8.dp),
                )
            }
        }

        // Takes the remaining row width, so the source text sits at the far end.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .drawBehind {
                        // Dotted leader line along the bottom edge
                        drawLine(
                            color = dotColor,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 4.dp.toPx())),
                        )
                    },
            contentAlignment = Alignment.TopStart,
        ) {
            Spacer(Modifier.height(textStyle.lineHeight.value.dp))
        }

        // The source text takes its natural width and ends the row.
        Text(source, fontWeight = FontWeight.Medium, style = textStyle)
    }
}

// Lays out a label, a value and a source in one row, with dotted rules filling the gaps.
@Composable
fun SourceValueRow(label: String, value: String, source: String, displayControl: DisplayControl) {
    // A dimmed row is left out entirely unless the control says it is still to be shown
    if (displayControl.isDimmed && !displayControl.isVisible) return

    // Dimmed rows that are still shown draw their text at 55% opacity.
    val contentAlpha = if (displayControl.isDimmed) 0.55f else 1.0f
    val baseStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha)
    )
    // Dots always stay at 25% opacity and are not faded further on dimmed rows.
    val dotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label - dotted rule - value
        Row(
            modifier = Modifier.width(540.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, style = baseStyle)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .drawBehind { drawDotRowAltThree(dotColor) }
            ) {
                // An empty weighted box has no height, so drawBehind would get no area to draw on.
                // This spacer gives the box one line's height for the dots.
                Spacer(modifier = Modifier.height(baseStyle.lineHeight.value.dp))
            }
            // The 540dp row keeps 250dp for the value, which leaves 290dp for the label and dots.
            // requiredWidth holds that width even if a long value overflows.
            Text(
                text = value,
                modifier = Modifier.requiredWidth(250.dp),
                style = baseStyle,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End
            )
        }
        // Dotted rule up to the source
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.Bottom)
                .drawBehind { drawDotRowAltFour(dotColor) }
        ) {
            Spacer(modifier = Modifier.height(baseStyle.lineHeight.value.dp))
        }
        // Source
        Text(text = source, style = baseStyle, fontWeight = FontWeight.Medium)
    }
}

/**
 * Draws a bold italic heading for a struct or list entry, with no value or source columns.
 */
@Composable
fun SourceLabelRow(
    label: String,
    displayControl: DisplayControl,
) {
    when {
        // A disabled label is hidden unless it is meant to stay visible.
        displayControl.isDisabled() && !displayControl.showWhenDisabled() -> {
            // Returning here emits no layout, so a hidden label takes up no space.
            return
        }

        else -> {
            // A disabled label that is still shown is drawn at 55% opacity of onSurface, so it
            // reads as inactive; enabled labels use full opacity.
            val labelColor =
                MaterialTheme.colorScheme.onSurface.copy(alpha = if (displayControl.isDisabled()) 0.55f else 1f)

            // The label's colour goes into the style copy, so the opacity applies to the whole
            // label text.
            val labelStyle = MaterialTheme.typography.bodyLarge
                .copy(
                    color = labelColor,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic,
                )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label is held to a 540dp span at the row's start, so a long label wraps
                // inside that width instead of using the full row.
                Row(
                    modifier = Modifier.width(540.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = label, style = labelStyle)
                }
            }
        }
    }
}

// Row of data-title text and filter chips, where the chips are hidden by exclusion or by the
// display control.
@Composable
fun DataTitleChipButtonsRow(
    titles: List<String>,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    excludeChipList: List<String> = listOf("hideUnchanged")
) {
    Row (
        modifier = Modifier
            .padding(start = 16.dp, end = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ){
        // titles needs at least three entries: [0] goes on the left, [1] is right-aligned in a
        // fixed 240dp box, and [2] follows the chips. A shorter list throws
        // IndexOutOfBoundsException.
        TitleLarge(titles[0], Modifier.width(320.dp))
        Row (modifier = Modifier.width(240.dp),
           horizontalArrangement = Arrangement.End,
           verticalAlignment = Alignment.Top,
        ){
            TitleLarge(titles[1])
        }
        // This is the only weighted child of the outer Row, so it takes all leftover width
        // whatever the 0.2 value, pushing the chip row to the end.
        Spacer(modifier = Modifier.weight(0.2f))
        // hideAll removes all four chips, but titles[2] is still drawn.
        Row (
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ){
            // The default excludeChipList leaves this chip out, so callers must pass a list
            // without "hideUnchanged" (for example an empty one) to show it. The chip is selected
            // when the flag is false, so selected means "shown".
            if (excludeChipList.contains("hideUnchanged").not() &&
                !displayControl.hideAll){
                // Clicking sends a flipped copy through onDisplayControlChange. The chip changes
                // only once the caller passes that copy back in.
                FilterChip(
                    selected = !displayControl.hideUnchanged,
                    onClick = { toggleHideUnchanged(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.hideUnchangedLabel,
                    leadingIcon = if (!displayControl.hideUnchanged) {
                        WidgetLambdas.hideUnchangedIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )}
            // Like the first chip, selection is the negation of the hide flag, and the icon
            // appears only while selected.
            if (excludeChipList.contains("hideNotPresent").not() && !displayControl.hideAll) {
                FilterChip(
                    selected = !displayControl.hideNotPresent,
                    onClick = { toggleHideNotPresent(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.hideNotPresentLabel,
                    leadingIcon = if (!displayControl.hideNotPresent) {
                        WidgetLambdas.hideNotPresentIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (excludeChipList.contains("path").not() && !displayControl.hideAll) {
                // Unlike the first two chips, the path and sheet-name chips are selected when
                // their show flag is true, so selected still means "shown".
                FilterChip(
                    selected = displayControl.showFilePath,
                    onClick = { toggleShowFilePath(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.pathLabel,
                    leadingIcon = if (displayControl.showFilePath) {
                        WidgetLambdas.showFilePathIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            // Unlike the other three chips, this one uses the secondary container colours.
            if (excludeChipList.contains("sheetName").not() && !displayControl.hideAll) {
                FilterChip(
                    selected = displayControl.showSheetName,
                    onClick = { toggleShowSheetName(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.nameLabel,
                    leadingIcon = if (displayControl.showSheetName) {
                        WidgetLambdas.showSheetNameIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                )
            }
            // The third title sits inside the chip row, after any chips that are shown.
            TitleLarge(titles[2])
        }
    }
}

// Top-level UI widget functions. These build the rows of cells for the return and
// obligation tables, and draw the compact bordered table that holds them.
fun buildRows(
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    urgentColor: Color,
    defaultColor: Color,
    tabButtonAsText: Boolean = false,
    onSelectTab: ((tab: String) -> Unit)? = null,
): List<List<@Composable () -> Unit>> = buildList {
    // Each key of bsToIEReturnDetails becomes one row of three cells.
    val details = niReturnsState?.bsToIEReturnDetails

    if (niReturnsState != null && details != null) {
        val shortNames =
            details.keys.map { it.substringBeforeLast(":") }

        // Names clash when only the part before the last ':' is used, so show the part after it
        val isMultipleYears =
            shortNames.toSet().size != details.size

        for (key in details.keys) {
            // With keys "A:x" and "A:y" both short names are "A", so the set has 1 entry against 2
            // keys and the rows are named "x" and "y". With "A:x" and "B:x" they are named "A" and
            // "B".
            val bsToIEName = if (isMultipleYears) {
                key.substringAfterLast(":")
            } else {
                key.substringBeforeLast(":")
            }
            // The details list for this key feeds both quarter cells.
            val ieDetailsToShow = niReturnsState.getIEDetailsToShow(key)

            // Each row gets its own nameCellColor starting at defaultColor, and both quarter cells share
            // it, so one row's quarters never shift another row's deadline cell.
            val nameCellColor = Ref.LongRef()
            // LongRef holds a Long, so the ULong colour bits go in through toLong and come back
            // out through toULong when the name cell is built.
            nameCellColor.element = defaultColor.value.toLong()

            // Cells take the details at indexes 0 and 1; a missing index gives a blank cell.
            val quarter1 = quarterCellContent(
                ieDetailsToShow,
                urgentColor,
                defaultColor,
                nameCellColor,
                0
            )
            val quarter2 = quarterCellContent(
                ieDetailsToShow,
                urgentColor,
                defaultColor,
                nameCellColor,
                1
            )

            // Read after the quarter cells are built, as they may set the nameCellColor
            val bsToIEYearCell = selectedCellContent(
                tabButtonAsText,
                onSelectTab,
                defaultColor,
                bsToIEName,
                Color(nameCellColor.element.toULong())
            )

            // Column order is name or deadline first, then quarter indexes 0 and 1; colWidths in
            // CompactTable must follow this order.
            add(listOf(bsToIEYearCell, quarter1, quarter2))
        }
    }

    // A VAT row is added after all return rows, and at most one VAT row is built.
    if (vatAccountState != null) {
        val vatObligations =
            vatAccountState.vatObs?.obligations

        if (!vatObligations.isNullOrEmpty()) {

            // The rows appear only when vatObs has obligations, but the cells are built from
            // obligationsToShow, a separate list.
            val vatObs = vatAccountState.obligationsToShow
            val nameCellColor = Ref.LongRef()
            nameCellColor.element = defaultColor.value.toLong()
            // The VAT row is built like a return row: two obligation cells that may set the shared
            // colour, then the name cell labelled "VAT".
            val vatQ1 = obligationCellContent(
                vatObs,
                urgentColor,
                defaultColor,
                nameCellColor,
                0
            )
            val vatQ2 = obligationCellContent(
                vatObs,
                urgentColor,
                defaultColor,
                nameCellColor,
                1
            )
            val vatCell = selectedCellContent(
                tabButtonAsText,
                onSelectTab,
                defaultColor,
                "VAT",
                Color(nameCellColor.element.toULong())
            )
            add(listOf(vatCell, vatQ1, vatQ2))
        }
    }
}

/** Renders rows of composable cells as a compact bordered table */
@Composable
fun CompactTable(rows: List<List<@Composable () -> Unit>>, colWidths: List<Dp>) {
    // With no rows nothing is drawn, not even the outer border.
    if (rows.isEmpty()) return

    // Borders use outlineVariant: one rounded outer border, plus inner lines drawn behind each
    // cell.
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    val outerModifier = Modifier
        .border(1.dp, borderColor, RoundedCornerShape(4.dp))

    Column(modifier = outerModifier) {
        rows.forEachIndexed { rowIdx, row ->
            val isLastRow = rowIdx == rows.lastIndex
            // Intrinsic min height makes every cell as tall as the row's tallest, so fillMaxHeight
            // cells stretch and their right borders run the full height. The last row gets no
            // bottom line because the outer border covers it.
            val rowModifier = Modifier
                .height(IntrinsicSize.Min)
                .let { if (!isLastRow) it.bottomBorderModifier(borderColor) else it }

            Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.forEachIndexed { colIdx, cell ->
                    val isLastCol = colIdx == row.lastIndex
                    // colWidths needs at least as many entries as the widest row, or indexing
                    // throws IndexOutOfBoundsException. The border comes before padding, so it is
                    // drawn at the cell's outer edge, and the last column gets none.
                    val cellModifier = Modifier
                        .width(colWidths[colIdx])
                        .fillMaxHeight()
                        .let { if (!isLastCol) it.rightBorderModifier(borderColor) else it }
                        .padding(horizontal = 8.dp, vertical = 4.dp)

                    Box(
                        modifier = cellModifier,
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        cell()
                    }
                }
            }
        }
    }
}

/**
 * Lays out the form's action buttons at the end of a full-width row. The submit button and its
 * spacer appear only when onSubmit is non-null.
 */
@Composable
fun generateSubmitButtonRow(
    onSubmit: (() -> Unit)?,
    problemDescription: String,
    isSubmitting: Boolean,
    onResetForm: () -> Unit,
    onClose: () -> Unit,
    submitLabel: String,
    confirmLabel: String
) {
    // Held in remember, so the dialog flag survives recomposition but resets to false when the row
    // leaves composition.
    var showDialog by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null onSubmit there is no submit button and no dialog, leaving only Clear All and
        // Close.
        if (onSubmit != null) {
            Button(onClick = {
                // A non-blank text must be confirmed in a dialog before submitting
                if(!problemDescription.isBlank()){
                    showDialog = true
                } else {
                    // Blank text skips the dialog and submits at once.
                    onSubmit()
                }
            },
                enabled = isSubmitting) {
                Text(text = submitLabel)
            }
            Spacer(modifier = Modifier.width(24.dp))
        }
        // Clear All and Close call their callbacks directly, with no confirmation.
        Button(onClick = onResetForm) {
            Text(text = "Clear All")
        }
        Spacer(modifier = Modifier.width(24.dp))
        Button(onClick = onClose) {
            Text(text = "Close")
        }
    }

    // Also checks onSubmit, because the nullable callback can only be invoked after a null check.
    if (showDialog && onSubmit != null) {
        // Dismissing by back press or an outside tap closes the dialog without submitting.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = {
                    showDialog = false
                    onSubmit()
                }) {
                    // Confirm hides the dialog first and then calls onSubmit, so only one
                    // submission follows each confirmation.
                    Text(text = confirmLabel)
                }
            },
            dismissButton = {
                Button(
                    onClick = { showDialog = false },
                    modifier = Modifier.padding(end = 16.dp)
                ) {
                    Text(text = "Cancel")
                }
            },
            title = {
                Text(text = "Legal Declaration")
            },
            text = {
                Text(
                    text = problemDescription,
                )
            }
        )
    }
}

// Draws a row of small dots along the bottom edge of the drawing area.
fun DrawScope.drawDotRow(color: Color) {
    val dotSpacing = 6.dp.toPx()
    // The dots sit 3dp above the bottom edge.
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    // The first dot sits one spacing in from the left, and dots stop before one spacing from the
    // right. At 6px spacing and 60px width, dots fall at x = 6, 12, …, 48 (8 dots). Anything
    // narrower than two spacings draws nothing.
    while (x < size.width - dotSpacing) {
        // The radius is 1 raw pixel, so dot size does not scale with density, unlike the spacing
        // and offset.
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

/**
 * This draws the same as drawDotRow.
 */
fun DrawScope.drawDotRowAlt(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

/**
 * Draws the same dots as drawDotRow: 6dp spacing, 3dp above the bottom, a radius of one pixel.
 */
fun DrawScope.drawDotRowAltTwo(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

/**
 * Used behind the gap between label and value in SourceValueRow; draws the same as drawDotRow.
 */
fun DrawScope.drawDotRowAltThree(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

/**
 * Used behind the gap before the source text in SourceValueRow; draws the same as drawDotRow.
 */
fun DrawScope.drawDotRowAltFour(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

// Each toggle passes on a copy of the display control with one flag flipped.
fun toggleHideUnchanged(onChanged: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChanged(displayControl.copy(hideUnchanged = !displayControl.hideUnchanged))

/**
 * This flips hideNotPresent, the second chip.
 */
fun toggleHideNotPresent(onChanged: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChanged(displayControl.copy(hideNotPresent = !displayControl.hideNotPresent))

/**
 * Flips showFilePath, the third chip.
 */
fun toggleShowFilePath(onChanged: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChanged(displayControl.copy(showFilePath = !displayControl.showFilePath))

/**
 * Flips showSheetName, the fourth chip.
 */
fun toggleShowSheetName(onChanged: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChanged(displayControl.copy(showSheetName = !displayControl.showSheetName))

// Invokes the callback only when one is given.
fun invokeIfNotNull(callback: ((String) -> Unit)?, value: String) {
    callback?.invoke(value)
}

// ---------------------------------------------------------------------------
// Obligation table labels
// ---------------------------------------------------------------------------

@Composable
fun makeLabelRowText(text: String, color: Color, rowScope: RowScope) {
    rowScope.run {
        // The ellipsis takes effect because the button fills the width and limits this text.
        Text(
            text = text,
            color = color,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * An outlined, full-width button with a primary border that passes its own text to callback when
 * clicked. A null callback makes clicks do nothing.
 */
@Composable
fun makeLabelButton(text: String, color: Color, callback: ((String) -> Unit)?) {
    OutlinedButton(
        onClick = { invokeIfNotNull(callback, text) },
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
    ) {
        makeLabelRowText(text, color, this)
    }
}

/**
 * Plain label text, used by cells that are not drawn as a button.
 */
@Composable
fun makeLabelText(text: String, color: Color) {
    // No overflow is set here, so long labels wrap instead of ending in an ellipsis.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodyLarge
    )
}

/*
 * Top-level functions for the quarter and obligation cell content,
 * the selected-cell choice and the drawn table borders.
 */

@Composable
private fun quarterCell(
    detail: uk.co.norviria.pcitsabridge.data.IEReturnDetail,
    textColor: Color,
) {
    // Shows the quarter number and state in the colour chosen by quarterCellContent.
    Text(
        text = "Quarter ${detail.quarter} ${detail.state}",
        color = textColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun quarterCellContent(
    returns: List<uk.co.norviria.pcitsabridge.data.IEReturnDetail?>,
    urgentColor: Color,
    defaultColor: Color,
    nameCellColor: Ref.LongRef,
    index: Int,
): @Composable () -> Unit {
    // Rows past the end of the list render blank, so the table can have more rows than returns.
    val detail = returns.getOrNull(index) ?: return WidgetLambdas.blankQuarterLambda
    // Branches are tried in order. A dueInDays of 0 is urgent and 5 is due within a week. A
    // dueInDays of 20 is due within the period only once the period end has passed, and 40 is
    // always default.
    val daysToDue = detail.dueInDays
    val ended = DateFormatter.daysUntil(detail.periodEndIso) <= 0
    // The period counts as ended from its end date onwards (zero or fewer days left).
    val cellColor = when {
        daysToDue <= 1 -> urgentColor
        daysToDue <= 7 -> ObligationColors.dueWithinWeekColor()
        daysToDue <= 38 && ended -> ObligationColors.dueWithinPeriodColor()
        else -> defaultColor
    }
    // The first row's colour is handed back to the caller.
    if (index == 1) {
        // Color.value is a packed ULong; toLong keeps its bits, so a reader must convert back with
        // toULong.
        nameCellColor.element = cellColor.value.toLong()
    }
    // The lambda captures detail and the chosen colour, so colours are fixed when the rows are
    // built, not each time they are drawn.
    return { quarterCell(detail, cellColor) }
}

/**
 * Two lines: the period, then its status description.
 */
@Composable
private fun periodStatusCell(
    obligation: VatObligations.VatObligation,
    statusColor: Color,
) {
    Text(
        text = "${obligation.period}\n${obligation.statusDescription}",
        color = statusColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Two lines: the period, then the date it is due by.
 */
@Composable
private fun openObligationCell(
    obligation: VatObligations.VatObligation,
    statusColor: Color,
) {
    Text(
        text = "${obligation.period}\nOpen: due by ${obligation.dueBy}",
        color = statusColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Chooses between a clickable outlined button coloured with buttonColor and plain text in
 * textColor; the choice is fixed when the lambda is built.
 */
private fun selectedCellContent(
    isSelected: Boolean,
    onCellClick: ((String) -> Unit)?,
    textColor: Color,
    content: String,
    buttonColor: Color,
): @Composable () -> Unit {
    // Only the selected cell is clickable; the rest render as plain text.
    return if (isSelected) {
        {
            makeLabelButton(content, buttonColor, onCellClick)
        }
    } else {
        {
            makeLabelText(content, textColor)
        }
    }

}

/**
 * Applies the same colour rules as quarterCellContent to VAT obligations, measuring ended from the
 * obligation's end.
 */
private fun obligationCellContent(
    periods: List<VatObligations.VatObligation>,
    urgentColor: Color,
    defaultColor: Color,
    nameCellColor: Ref.LongRef,
    index: Int,
): @Composable () -> Unit {
    // A missing obligation at this index gives a blank cell and leaves nameCellColor untouched.
    val obligation = periods.getOrNull(index) ?: return WidgetLambdas.blankObligationLambda
    // Closed obligations always use the default colour and never set nameCellColor.
    if (!obligation.open) {
        return { periodStatusCell(obligation, defaultColor) }
    }
    val daysToDue = obligation.dueInDays
    val ended = DateFormatter.daysUntil(obligation.end) <= 0
    val cellColor = when {
        daysToDue <= 1 -> urgentColor
        daysToDue <= 7 -> ObligationColors.dueWithinWeekColor()
        daysToDue <= 38 && ended -> ObligationColors.dueWithinPeriodColor()
        else -> defaultColor
    }
    // The first row's colour is handed back to the caller.
    if (index == 1) {
        nameCellColor.element = cellColor.value.toLong()
    }
    return { openObligationCell(obligation, cellColor) }
}

private fun DrawScope.drawRightBorder(borderColor: Color) {
    val w = size.width
    val h = size.height
    // The 1dp stroke is centred on the right edge, so half of it lies outside the cell.
    drawLine(borderColor, Offset(w, 0f), Offset(w, h), 1.dp.toPx())
}

/**
 * Like the right border, the 1dp line is centred on the bottom edge.
 */
private fun DrawScope.drawBottomBorder(borderColor: Color) {
    val w = size.width
    val h = size.height
    drawLine(borderColor, Offset(0f, h), Offset(w, h), 1.dp.toPx())
}

private fun Modifier.rightBorderModifier(borderColor: Color): Modifier {
    // drawBehind paints before the content, so the border sits beneath it.
    return drawBehind { drawRightBorder(borderColor) }
}

/**
 * Drawn behind the cell's content, like rightBorderModifier.
 */
private fun Modifier.bottomBorderModifier(borderColor: Color): Modifier {
    return drawBehind { drawBottomBorder(borderColor) }
}
