/*
 * Gives the end of year dialogs property-style access to getter-based model fields, and several
 * alias names for shared widgets. Each property forwards to its getter and stores nothing. Each
 * composable only reorders or defaults its arguments before calling LabelledValue,
 * DataTitleChipButtonsRow, SourceComparisonRows or SourceComparisonRow.
 */
package unnamed

import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.ValueMap

// The end of year dialogs read the summaries' and submissions' fields as properties and call the
// shared widgets under their own names: these are those properties and names.

private typealias Entries = Collection<Map.Entry<ValueMap, DataValue>>

/**
 * Every property here runs its getter again on each read. A value that changes in the model is
 * seen at once, and repeated reads mean repeated calls.
 */
val FinancialSummary.metadata get() = getMetadata()
val FinancialSummary.adjustableSummaryCalculation get() = getAdjustableSummaryCalculation()
val FinancialSummary.adjustedSummaryCalculation get() = getAdjustedSummaryCalculation()
val FinancialSummary.adjustments get() = getAdjustments()
val UkPropertyAdjustments.income get() = getIncome()
val UkPropertyAdjustments.expenses get() = getExpenses()

val AdjustableSummary.metadata get() = getMetadata()
val AdjustableSummary.adjustableSummaryCalculation get() = getAdjustableSummaryCalculation()
val AdjustableSummary.adjustedSummaryCalculation get() = getAdjustedSummaryCalculation()
val AdjustableSummary.adjustments get() = getAdjustments()
val AdjustableSummary.Metadata.taxYear get() = getTaxYear()
val AdjustableSummary.Metadata.summaryStatus get() = getSummaryStatus()
val AdjustableSummary.Metadata.requestedDateTime get() = getRequestedDateTime()
val AdjustableSummary.Metadata.adjustedDateTime get() = getAdjustedDateTime()
/**
 * Read as a property, entries calls the calculation's own entries() function, and each of the two
 * calculation types gets one.
 */
val AdjustableSummary.AdjustableSummaryCalculation.entries get() = entries()
val AdjustableSummary.AdjustedSummaryCalculation.entries get() = entries()
val Adjustments.isZeroAdjustments get() = isZeroAdjustments()
val Adjustments.propertyLevelDetails get() = getPropertyLevelDetails()
val ForeignPropertyElement.Expenses.hasConsolidatedExpenses get() = hasConsolidatedExpenses()

val ForeignPropertySubmission.foreignProperties get() = getForeignProperties()
val ForeignPropertySubmission.submittedOn get() = getSubmittedOn()
val ForeignPropertySubmission.ForeignPropertyEntry.propertyId get() = getPropertyId()
val ForeignPropertySubmission.ForeignPropertyEntry.allowances get() = getAllowances()
val ForeignPropertySubmission.ForeignPropertyEntry.adjustments get() = getAdjustments()

/**
 * showLabeledText, labelledValue and LabeledValue all draw the same LabelledValue row, with the
 * label and value in the order given.
 */
@Composable
fun showLabeledText(label: String, value: String) = LabelledValue(label, value)

@Composable
fun labelledValue(label: String, value: String) = LabelledValue(label, value)

@Composable
fun LabeledValue(label: String, value: String) = LabelledValue(label, value)

/**
 * The column titles become the chip row. Chip changes come back only through
 * onDisplayControlChange, so the caller must store them for the new DisplayControl to take effect.
 */
@Composable
fun showCollection(titles: List<String>, displayControl: DisplayControl, onDisplayControlChange: (DisplayControl) -> Unit) =
    DataTitleChipButtonsRow(titles, displayControl, onDisplayControlChange)

@Composable
fun sourceComparisonRows(rows: List<ComparisonRow>, displayControl: DisplayControl) = SourceComparisonRows(rows, displayControl)

/**
 * This overload has no prefix parameter and always passes an empty prefix.
 */
@Composable
fun sourceComparisonRows(values: Entries, newValues: Entries?, displayControl: DisplayControl) =
    SourceComparisonRows("", values, newValues, displayControl)

/**
 * The widget gets an empty string for a null prefix, so null and "" give the same rows.
 * showCollectionPair below makes the same call, but with prefix required.
 */
@Composable
fun sourceComparisonRows(prefix: String? = null, entries: Entries, newEntries: Entries?, displayControl: DisplayControl) =
    SourceComparisonRows(prefix ?: "", entries, newEntries, displayControl)

@Composable
fun showCollectionPair(prefix: String?, entries: Entries, newEntries: Entries?, displayControl: DisplayControl) =
    SourceComparisonRows(prefix ?: "", entries, newEntries, displayControl)

/**
 * Unlike the list forms, the single-row forms hand prefix on as given, null included, and either
 * entry may be null.
 */
@Composable
fun sourceComparisonRow(prefix: String?, base: Map.Entry<ValueMap, DataValue>?, newEntry: Map.Entry<ValueMap, DataValue>?, displayControl: DisplayControl) =
    SourceComparisonRow(prefix, base, newEntry, displayControl)

@Composable
fun showEntryPair(prefix: String?, base: Map.Entry<ValueMap, DataValue>?, newEntry: Map.Entry<ValueMap, DataValue>?, displayControl: DisplayControl) =
    SourceComparisonRow(prefix, base, newEntry, displayControl)
