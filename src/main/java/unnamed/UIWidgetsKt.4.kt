package unnamed

import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.ValueMap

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
            val valueText =
                if (sourceRowDisplay.viewValueMode) groupValue.substringAfter("!") else ""
            sourceText + groupText + valueText
        }
        targetTextSuffix
    } else "Not Present"

    SourceComparisonRow(prefix, sourceName, null, targetText, sourceRowDisplay)

}

@Composable
fun SourceComparisonRow(
    prefix: String? = "",
    base: Map.Entry<ValueMap, DataValue>?,
    fork1: Map.Entry<ValueMap, DataValue>?,
    display: DisplayControl
) {

    // Outside comparison mode, only base is shown and fork1 is ignored.
    if (!display.comparisonMode) { //not a comparison? Use the whole-source version
        SourceValueRow(prefix, base, display)
        return
    }

    // The name comes from base first, then fork1, so a row present on one side only is still
    // labelled.
    val formalName =
        base?.key?.let { NameMatcher.displayNameOf(it) }
            ?: fork1?.key?.let { NameMatcher.displayNameOf(it) }
            ?: "???Name"

    val sourceText = base?.value?.toString() ?: "absent"

    val mergeText = fork1?.value?.toString() ?: "absent"
    // Identical values leave the row out unless compareIdenticals asks to show them as
    // "unchanged".
    val differingText =
        if (mergeText != sourceText) mergeText
        else when {
            display.compareIdenticals -> "unchanged"
            else -> return
        }

    // The fork1 value takes precedence, and base is used only when fork1 is absent.
    val sourceRowPair = fork1?.value ?: base?.value
    val sourceRowDisplay = when (sourceRowPair) {
        null ->
            display.copy(mustDisplayBecausePresentElsewhere = true)
        else -> display
    }

    if (sourceRowDisplay.compareOnlyMode && !sourceRowDisplay.eitherSourcePresent)
        return

    val targetText = if (sourceRowPair != null) {
        val computedSource = sourceRowPair.computedSource
        val groupValue = sourceRowPair.groupValue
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

    SourceComparisonRow(prefix + formalName, sourceText, differingText, targetText, sourceRowDisplay)

}

@Composable
fun SourceValueRow(
    prefix: String? = "",
    entry: Map.Entry<ValueMap, DataValue>?,
    display: DisplayControl
) {

    if (display.compareOnlyMode && !display.eitherSourcePresent) return

    val formalName =
        entry?.key?.let { NameMatcher.displayNameOf(it) } ?: "???Name"

    val dataValue = entry?.value
    val valueText = dataValue?.toString() ?: ""

    // A missing value is shown as "Not Present" only when eitherSourcePresent is set; otherwise no
    // row is drawn.
    val (text, controlMode) = if (dataValue != null) {
        val computedSource = dataValue.computedSource
        val groupValue = dataValue.groupValue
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
