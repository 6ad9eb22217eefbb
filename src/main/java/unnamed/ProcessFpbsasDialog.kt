/*
 * Shows, and can print, the foreign property business source adjustable summary along with any
 * newly loaded adjustments. processFpbsasDialog remembers three state holders: the display
 * settings, the selected tab key and the discard warning flag. It also keeps a scroll state.
 * renderDialogContent unwraps these holders into plain values for fpbsasContent, which is the
 * single layout used both on screen and, in compact form, on printed pages. printPages renders one
 * adjustments page per two properties and then one calculations page. The small private helpers
 * only read or write the state holders, and the no-op handlers stand in for callbacks on the
 * printed pages.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.util.AbstractMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.MapType
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * Tab keys stored in the display type state. Any value other than TAB_ADJUSTMENTS is treated as
 * calculations.
 */
private const val TAB_ADJUSTMENTS = "adjustments"
/**
 * Written by the calculations tab click and passed for the calculations print page. The layout
 * only ever tests for TAB_ADJUSTMENTS, so this value matters solely as not being the adjustments
 * key.
 */
private const val TAB_CALCULATIONS = "calculations"

/**
 * A dialog for processing foreign property business source adjustable summary data.
 * Uses tabs to separate adjustments from calculations display.
 * Printing renders compact copies of the adjustments (two properties per page) and of the calculations.
 * @param fpbsasProcessData The full foreign property bsas data including adjustments
 * @param onSubmit Callback when the user submits adjustments
 * @param onDismiss Callback when the dialog is dismissed
 * @param newFPBSAdjustments The new adjustments to be submitted
 * @param submissionProgress the progress of the submission
 * @param onLoad Callback to load new adjustments
 * @param onDeclareZero Callback to declare adjustments as zero
 */

@Composable
fun processFpbsasDialog(
    fpbsasProcessData: ForeignPropertyBsasData?,
    isTestMode: Boolean,
    isAgent: Boolean,
    newFPBSAdjustments: Adjustments?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: ((Adjustments) -> Unit),
    onDismiss: () -> Unit,
) {
    // Kept as state so that the chip rows can replace it through updateDisplayControl. Printing
    // also reads its latest value at the moment of the click.
    val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
    // Set only by confirmOrDismiss and cleared by the alert's buttons. While it is true,
    // renderDialogContent draws the discard alert over the content.
    val showDismissWarning = remember { mutableStateOf(false) }
    // The dialog opens on the adjustments tab.
    val displayType = remember { mutableStateOf(TAB_ADJUSTMENTS) }

    // Both tabs and every print render use this one scroll state. Whatever offset it holds applies
    // to whichever tab is drawn.
    val scrollState = rememberScrollState()
    // A scope tied to this composition, used only to run the scroll animation started by Submit.
    val scope = rememberCoroutineScope()

    // This means newly loaded adjustments only. Adjustments already present in the summary do not
    // count.
    val hasAdjustments = newFPBSAdjustments != null
    // Submission is possible only while the state is Pending or UserWait.
    val canSubmit = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    // Both the close icon and the Back button route through this check.
    val handleClose = remember(hasAdjustments, canSubmit, onDismiss) {
        { confirmOrDismiss(hasAdjustments, canSubmit, onDismiss, showDismissWarning) }
    }

    // displayControl is passed as state, not as a value, so printing reads its current value at
    // click time even though it is not a key here.
    val onPrintClick = remember(onPrint, fpbsasProcessData, newFPBSAdjustments, submissionProgress, hasAdjustments, scrollState) {
        {
            printPages(onPrint, fpbsasProcessData, newFPBSAdjustments, submissionProgress, hasAdjustments, scrollState, displayControl)
        }
    }

    // Submitting scrolls to the end, where the result section is drawn below the adjustments when
    // new adjustments exist.
    val handleSubmit = remember(scope, scrollState, newFPBSAdjustments, onSubmit) {
        { scrollAndNotify(scope, newFPBSAdjustments, scrollState, onSubmit) }
    }

    // Warning text shown beside the submit button depends on agent and test mode.
    val warningText = HmrcValidation.submitWarningText(isAgent, isTestMode)

    // Submit needs both canSubmit and hasAdjustments, which is the same pair confirmOrDismiss
    // tests. So the discard warning appears exactly when Submit is enabled, and at every other
    // time closing is immediate.
    AppDialog.showDialog(
        "Process Foreign Property Business Source Adjustable Summary",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = handleClose,
        actions =
            ActionButton(
                warningText = warningText,
                enabled = canSubmit && hasAdjustments,
                onPrint = onPrintClick,
                onSubmit = handleSubmit,
                onBack = handleClose,
            ),
    ) {
        // The raw onDismiss is passed here rather than handleClose, so the alert's Discard closes
        // the dialog without asking again.
        renderDialogContent(fpbsasProcessData, newFPBSAdjustments, submissionProgress, hasAdjustments, scrollState, onLoad, onDeclareZero, displayControl, displayType, showDismissWarning, onDismiss)
    }
}

/**
 * Shared by the interactive dialog and the print rendering. Compact mode hides the load buttons
 * and tabs, and shows the header only on the adjustments page.
 */
@Composable
private fun fpbsasContent(
    fpbsasProcessData: ForeignPropertyBsasData?,
    displayType: String,
    newFPBSAdjustments: Adjustments?,
    submissionProgress: SubmissionState,
    hasNewAdjustments: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoadAdjustments: () -> Unit,
    onDeclareAdjustmentsAsZero: () -> Unit,
) {

    val adjusted = fpbsasProcessData?.summary?.metadata?.adjustedDateTime
    // A null or empty adjusted time counts as not yet adjusted.
    val isAdjusted = !adjusted.isNullOrEmpty()

    //all the outer content in a conteiner
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(16.dp)
                .then(
                    if (displayControl.compact) {
                        // Compact rendering adds extra top and side padding on top of the base
                        // 16dp.
                        Modifier.padding(top = 64.dp, start = 64.dp, end = 32.dp)
                    } else {
                        Modifier
                    },
                ),
    ) {
        //first, some high level data

        //in compact mode this is only shown with the adjustments display
        if ((displayType == TAB_ADJUSTMENTS) || !displayControl.compact) {
            Text(
                text = "Foreign Property Business Source Adjustable Summary",
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
            )

            // metadata and load button on the same row
            Row(verticalAlignment = Alignment.CenterVertically) {
                // summary metadata
                Column(
                    modifier =
                        Modifier
                            .padding(16.dp)
                            .widthIn(max = 400.dp),
                ) {
                    // Metadata is read again here rather than reusing adjusted. If there is no
                    // data or no summary, only the waiting text is shown and no labelled rows are
                    // drawn.
                    val metadata = fpbsasProcessData?.summary?.metadata
                    if (metadata == null) {
                        Text("Waiting for FP Business Source Adjustable Summary data")
                    } else {
                        // Each metadata field gets its own labelled row. The requested and
                        // adjusted times are passed through the shared date formatter before
                        // display.
                        labelledValue("Tax Year", metadata.taxYear)
                        labelledValue("Status", metadata.summaryStatus)
                        labelledValue("Requested", DateFormatter.formatter.format(metadata.requestedDateTime))
                        labelledValue("Adjusted", DateFormatter.formatter.format(metadata.adjustedDateTime))
                    }
                }
                // Load and declare-zero are offered only before the summary has an adjusted time,
                // and never in compact rendering.
                if (!isAdjusted && !displayControl.compact) {
                    // One flag is shared by both buttons, so clicking either disables both. It is
                    // remembered without keys inside this branch, so it stays off until the branch
                    // leaves composition.
                    val enabled = remember { mutableStateOf(true) }
                    Spacer(Modifier.width(32.dp))
                    // Keyed on the callback, so a new onLoadAdjustments rebuilds the handler. Both
                    // the old and the new handler capture the same enabled flag.
                    val clickHandler = remember(onLoadAdjustments) {
                        {
                            // The flag is cleared before the callback runs, so both buttons render
                            // disabled on the next recomposition whatever the callback then does.
                            enabled.value = false
                            onLoadAdjustments()
                        }
                    }
                    Button(
                        onClick = clickHandler,
                        enabled = enabled.value,
                        content = { Text("Load adjustments") },
                    )
                    Spacer(Modifier.width(32.dp))
                    // Built like the load handler but keyed on its own callback. Declaring zero
                    // clears the same flag, so it also disables Load.
                    val declareClickHandler = remember(onDeclareAdjustmentsAsZero) {
                        {
                            enabled.value = false
                            onDeclareAdjustmentsAsZero()
                        }
                    }
                    Button(
                        onClick = declareClickHandler,
                        enabled = enabled.value,
                        content = { Text("Declare adjustments as zero") },
                    )
                }
            }
            // The divider belongs to the header block. On compact calculations pages it is
            // therefore left out along with the title and metadata.
            HorizontalDivider()
        }

        // Nothing below the header is drawn until there is either a summary or new adjustments.
        if (fpbsasProcessData?.summary != null || newFPBSAdjustments != null) {
            // if we have the data,display it

            // tabrow to select display type
            val selectedTabIndex = if (displayType == TAB_ADJUSTMENTS) 0 else 1

            // The calculations title reflects whether an adjusted calculation exists yet.
            val calculationsTab =
                if (fpbsasProcessData?.summary?.adjustedSummaryCalculation == null) {
                    "Adjustable Summary Calculation"
                } else {
                    "Adjusted Summary Calculation"
                }

            // The interactive view gets selectable tabs; compact rendering shows only the chosen
            // tab's title as a heading.
            if (!displayControl.compact) {
                // Clicking a tab passes its key to onDisplayTypeChange. On screen this writes
                // displayTypeState, and the content recomposes with the other section. On print
                // pages the callback is a no-op.
                PrimaryTabRow(selectedTabIndex = selectedTabIndex) {
                    Tab(
                        selected = selectedTabIndex == 0,
                        onClick = { onDisplayTypeChange(TAB_ADJUSTMENTS) },
                        text = { Text("Adjustments", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge) },
                    )
                    Tab(
                        selected = selectedTabIndex == 1,
                        onClick = { onDisplayTypeChange(TAB_CALCULATIONS) },
                        text = { Text(calculationsTab, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge) },
                    )
                }
                Spacer(Modifier.height(32.dp))
            } else {
                // just show the currently selected tab title as a big heading
                Row(modifier = Modifier.padding(vertical = 16.dp)) {
                    // In compact rendering the heading repeats the tab title. On the calculations
                    // page it uses calculationsTab, so it reads Adjusted once an adjusted
                    // calculation exists.
                    if (displayType == TAB_ADJUSTMENTS) {
                        Text(
                            text = "Adjustments",
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    } else {
                        Text(
                            text = calculationsTab,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
            }

            // Both branches have the same structure: a chip row, then a weighted scroll column
            // with a scrollbar. They differ only in the column labels and in which section is
            // drawn.
            if (displayType == TAB_ADJUSTMENTS) {
                // The chip row receives the current settings and the change callback. Changes
                // therefore reach the dialog state only through onDisplayControlChange, which is a
                // no-op when printing.
                DataTitleChipButtonsRow(
                    listOf("Description", "Value", "Reference"),
                    displayControl,
                    onDisplayControlChange,
                )

                // wrap the main content in a scrollbox with a scrollbar
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the column all the width left over after the 16dp
                    // scrollbar. verticalScroll binds it to the shared scroll state that Submit
                    // scrolls to the end.
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp)
                                .verticalScroll(scrollState),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Newly loaded adjustments take precedence over those already in the
                            // summary.
                            val details = fpbsasProcessData?.fPropertyDetails ?: emptyList()
                            val adjustments = newFPBSAdjustments ?: fpbsasProcessData?.summary?.adjustments
                            // The details list passed here decides which properties are listed. On
                            // screen that is every known property, and on a print page only the
                            // page's chunk.
                            adjustmentsSection(adjustments, details, displayControl)

                            // The result section appears only once new adjustments exist.
                            if (hasNewAdjustments) {
                                ResultSection(submissionProgress)
                            }
                        }
                    }

                    // scrollbar for the main content
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier =
                            Modifier
                                .width(16.dp)
                                .fillMaxHeight(),
                    )
                }
            } else {
                //calculations section

                val secondValueLabel =
                    if (fpbsasProcessData?.summary?.adjustedSummaryCalculation == null) {
                        "Value"
                    } else {
                        "Old Value -> New Value"
                    }

                // The label switches to the old-to-new form once an adjusted calculation exists.
                // This matches the comparison mode that adjustableSummarySection turns on for the
                // same condition.
                DataTitleChipButtonsRow(
                    listOf("Description", secondValueLabel, "Reference"),
                    displayControl,
                    onDisplayControlChange,
                )

                // wrap the main content in a scrollbox with a scrollbar
                Row(verticalAlignment = Alignment.Top) {
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp)
                                .verticalScroll(scrollState),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Here the details are used only to swap property ids for names. Print
                            // passes the full list, so names appear on the calculations page as
                            // well.
                            val details = fpbsasProcessData?.fPropertyDetails ?: emptyList()
                            adjustableSummarySection(
                                fpbsasProcessData?.summary?.adjustableSummaryCalculation,
                                fpbsasProcessData?.summary?.adjustedSummaryCalculation,
                                details,
                                displayControl,
                            )
                        }
                    }

                    // scrollbar for the main content
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier =
                            Modifier
                                .width(16.dp)
                                .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * Shows the adjustable calculation merged with the adjusted one when present, with property ids
 * replaced by names where known.
 */
@Composable
private fun adjustableSummarySection(
    adjustableSummaryCalculation: AdjustableSummary.AdjustableSummaryCalculation?,
    adjustedSummaryCalculation: AdjustableSummary.AdjustedSummaryCalculation?,
    fPropertyDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl,
) {
    // Picked by the same test as the calculations tab label in fpbsasContent, so the section
    // heading always agrees with the tab.
    val title =
        if (adjustedSummaryCalculation == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation"

    Text(
        text = title,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
    )

    // In compact rendering, entries matching countryLevelDetail are dropped; otherwise every entry
    // is kept. Remembered per compact value so the predicate changes with it.
    val filterPredicate: (Map.Entry<ValueMap, DataValue>) -> Boolean =
        remember(displayControl.compact) {
            if (displayControl.compact) ::isNotCountryLevelDetail else ::acceptAllEntries
        }

    // toSet collapses duplicate entries before the two calculations are merged.
    val adjustableEntries = adjustableSummaryCalculation?.entries?.filter(filterPredicate)?.toSet()
    // Either set is null when its calculation is missing, and both are filtered by the same
    // predicate before merging.
    val adjustedEntries = adjustedSummaryCalculation?.entries?.filter(filterPredicate)?.toSet()

    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Copied to a mutable list so rows can be replaced in place by index below.
        val merged = SetMerger.merge(adjustableEntries, adjustedEntries, 0).toMutableList()
        // replace the property id with the property's name where the property is known
        merged
            .withIndex()
            .mapNotNull { (index, row) -> row.getEntry("propertyId")?.let { index to it } }
            .forEach { (index, property) ->
                val propertyId = property.value?.toString()
                // The entry value is compared by its string form. Rows whose id matches no known
                // property keep the id and their label.
                val propertyDetail = fPropertyDetails.firstOrNull { it.propertyId == propertyId }
                // The matched row drops its label and gets a propertyName label instead, keeping
                // the cell reference and path of the id entry.
                if (propertyDetail != null && property.value != null) {
                    // Only the row at this index is replaced, so the other indices collected from
                    // the merged list stay valid. For example, if rows 0 and 3 carry propertyId
                    // entries and only row 3's id is among the details, only merged[3] changes.
                    merged[index] =
                        merged[index].copy(
                            labelEntry = null,
                            propertyEntry =
                                AbstractMap.SimpleEntry(
                                    ValueMap("propertyName", mapType = MapType.LABEL, dataType = DataType.STRING),
                                    NumericCell(
                                        propertyDetail.propertyName,
                                        property.value!!.cellReference,
                                        property.value!!.path,
                                    ),
                                ),
                        )
                }
            }
        // Comparison mode is on only when an adjusted calculation exists. The copy leaves the
        // caller's displayControl as it was.
        sourceComparisonRows(merged, displayControl.copy(comparisonMode = adjustedSummaryCalculation != null))
    }
}

/**
 * Lists adjustments per known property, grouped as income, expenses and additions.
 */
@Composable
private fun adjustmentsSection(
    adjustments: Adjustments?,
    fPropertyDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl,
) {
    Text(
        text = "Adjustments",
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Checked in order: no adjustments, declared zero, then an empty property list.
        when {
            adjustments == null -> Text("No adjustments have been made")

            // For zero adjustments only the zeroAdjustments entry is shown. If that entry is
            // missing, nothing is listed.
            adjustments.isZeroAdjustments -> {
                val zeroEntry = adjustments.getEntry("zeroAdjustments")
                val rows = if (zeroEntry != null) listOf(zeroEntry) else emptyList()
                // No second set of entries is passed for these rows.
                sourceComparisonRows(entries = rows, newEntries = null, displayControl = displayControl)
            }

            // Reached only when adjustments exist and are not declared zero.
            adjustments.propertyLevelDetails.isEmpty() -> Text("No property adjustments have been made")

            else -> {
                // Properties with no matching entry in fPropertyDetails are skipped entirely,
                // which is what lets a print page show only its own chunk of properties.
                val matchedProperties =
                    adjustments.propertyLevelDetails.filter { property ->
                        fPropertyDetails.any { it.propertyId == property.propertyId }
                    }

                // Properties are drawn in the order of the adjustments' propertyLevelDetails, not
                // the order of the details list.
                matchedProperties.forEach { property ->
                    val propertyDetail = fPropertyDetails.firstOrNull { it.propertyId == property.propertyId }
                    // The detail is always found, because matchedProperties passed the same id
                    // test against the same list.
                    val propertyName = propertyDetail?.propertyName ?: "???"

                    TitleLarge("Property : $propertyName")

                    // A property with no income block shows no Income heading at all.
                    property.income?.let { income ->
                        Spacer(Modifier.height(8.dp))
                        SourceLabelRow("Income", displayControl)
                        sourceComparisonRows(entries = income.dataEntries, newEntries = null, displayControl = displayControl)
                    }

                    // With consolidated expenses, only the consolidatedExpenses entry is shown and
                    // additions are omitted. Otherwise every other expense entry is shown,
                    // followed by additions.
                    if (property.expenses?.hasConsolidatedExpenses == true) {
                        // The enclosing test already proved expenses non-null, so this let always
                        // runs.
                        property.expenses?.let { expenses ->
                            Spacer(Modifier.height(8.dp))
                            SourceLabelRow("Expenses", displayControl)
                            // Only entries whose key matches consolidatedExpenses are kept. For
                            // example, an expenses block holding consolidatedExpenses and two
                            // other fields shows one row.
                            val consolidatedExpenses =
                                expenses.dataEntries.filter { NameMatcher.matchesName(it.key, "consolidatedExpenses") }
                            sourceComparisonRows(entries = consolidatedExpenses, newEntries = null, displayControl = displayControl)
                        }
                    } else {
                        // This branch also runs when expenses is null, because the test above then
                        // compares null with true. In that case let skips the block, and only
                        // additions may appear.
                        property.expenses?.let { expenses ->
                            Spacer(Modifier.height(8.dp))
                            SourceLabelRow("Expenses", displayControl)
                            // The complement of the consolidated filter: every entry except
                            // consolidatedExpenses is listed.
                            val otherExpenses =
                                expenses.dataEntries.filterNot { NameMatcher.matchesName(it.key, "consolidatedExpenses") }
                            sourceComparisonRows(entries = otherExpenses, newEntries = null, displayControl = displayControl)
                        }

                        // Additions are reached only when expenses are not consolidated, and are
                        // shown even if the property has no expenses block.
                        property.additions?.let { additions ->
                            Spacer(Modifier.height(8.dp))
                            SourceLabelRow("Additions", displayControl)
                            sourceComparisonRows(entries = additions.dataEntries, newEntries = null, displayControl = displayControl)
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Builds one compact adjustments print page limited to the given chunk of properties. printPages
 * calls it inside PrintHelper.renderToImage once per chunk, with the live display settings state.
 */
@Composable
private fun adjustmentsTabContent(
    fpbsasProcessData: ForeignPropertyBsasData?,
    chunk: List<ForeignPropertyDetail>,
    newFPBSAdjustments: Adjustments?,
    submissionProgress: SubmissionState,
    hasNewAdjustments: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>,
) {
    // Swapping in the chunk as the property details also limits the page to those properties,
    // because adjustmentsSection drops any property whose id is not in the details list.
    val chunkedProcessData = fpbsasProcessData?.copy(fPropertyDetails = chunk)
    // Takes the on-screen display settings but forces compact. This is a copy, so the dialog's own
    // state is not changed.
    val printDisplayControl = getDisplayControl(displayControl).copy(compact = true)
    // The printed image is not interactive, so every callback is a no-op.
    fpbsasContent(
        fpbsasProcessData = chunkedProcessData,
        displayType = TAB_ADJUSTMENTS,
        newFPBSAdjustments = newFPBSAdjustments,
        submissionProgress = submissionProgress,
        hasNewAdjustments = hasNewAdjustments,
        scrollState = scrollState,
        displayControl = printDisplayControl,
        onDisplayTypeChange = ::ignoreString,
        onDisplayControlChange = ::ignoreDisplayControl,
        onLoadAdjustments = ::doNothing,
        onDeclareAdjustmentsAsZero = ::doNothingElse,
    )
}

/**
 * Builds the single compact calculations print page. The data is passed with its full property
 * details, so every property id in the merged calculation can still be named. Its callbacks are
 * no-ops, as on the adjustments pages.
 */
@Composable
private fun calculationsTabContent(
    fpbsasProcessData: ForeignPropertyBsasData?,
    newFPBSAdjustments: Adjustments?,
    submissionProgress: SubmissionState,
    hasNewAdjustments: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>,
) {
    // A copy of the live settings with compact forced on. The page therefore hides the header and
    // the tab row, and adjustableSummarySection drops countryLevelDetail rows.
    val printDisplayControl = getDisplayControl(displayControl).copy(compact = true)
    fpbsasContent(
        fpbsasProcessData = fpbsasProcessData,
        displayType = TAB_CALCULATIONS,
        newFPBSAdjustments = newFPBSAdjustments,
        submissionProgress = submissionProgress,
        hasNewAdjustments = hasNewAdjustments,
        scrollState = scrollState,
        displayControl = printDisplayControl,
        onDisplayTypeChange = ::ignoreStringChange,
        onDisplayControlChange = ::ignoreDisplayControlChange,
        onLoadAdjustments = ::ignoreLoadForCalculations,
        onDeclareAdjustmentsAsZero = ::ignoreDeclareZeroForCalculations,
    )
}

/**
 * Unwraps the dialog's state holders into plain values for fpbsasContent and writes tab and
 * display changes back through them. It also draws the discard alert while the warning flag is
 * set.
 */
@Composable
private fun renderDialogContent(
    fpbsasProcessData: ForeignPropertyBsasData?,
    newFPBSAdjustments: Adjustments?,
    submissionProgress: SubmissionState,
    hasNewAdjustments: Boolean,
    scrollState: ScrollState,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    displayControlState: androidx.compose.runtime.MutableState<DisplayControl>,
    displayTypeState: androidx.compose.runtime.MutableState<String>,
    showDismissWarningState: androidx.compose.runtime.MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Reading the state's value here, during composition, makes this content recompose whenever
    // the chip row replaces the settings.
    val displayControl = getDisplayControl(displayControlState)
    val displayType = getDisplayType(displayTypeState)

    fpbsasContent(
        fpbsasProcessData = fpbsasProcessData,
        displayType = displayType,
        newFPBSAdjustments = newFPBSAdjustments,
        submissionProgress = submissionProgress,
        hasNewAdjustments = hasNewAdjustments,
        scrollState = scrollState,
        displayControl = displayControl,
        onDisplayTypeChange = { updateDisplayType(displayTypeState, it) },
        onDisplayControlChange = { updateDisplayControl(displayControlState, it) },
        onLoadAdjustments = onLoad,
        onDeclareAdjustmentsAsZero = onDeclareZero,
    )

    // Discard hides the warning and then dismisses the dialog. Back, or dismissing the alert, only
    // hides the warning.
    if (isDialogShown(showDismissWarningState)) {
        AlertDialog(
            onDismissRequest = { dismissDialog(showDismissWarningState) },
            confirmButton = {
                val confirmClick = remember(onDismiss) {
                    { hideDialogAndInvoke(onDismiss, showDismissWarningState) }
                }
                Button(
                    onClick = confirmClick,
                    content = { Text("Discard") },
                )
            },
            dismissButton = {
                val dismissClick = remember { { closeDialog(showDismissWarningState) } }
                Button(
                    onClick = dismissClick,
                    content = { Text("Back") },
                )
            },
            title = { Text("⚠ Confirm discard") },
            text = { Text("Processed FP data has not been submitted. Do you want to discard it?") },
        )
    }
}

/**
 * Renders each print page off screen in compact form and hands the images, in order, to onPrint.
 */
private fun printPages(
    onPrint: (List<BufferedImage>) -> Unit,
    fpbsasProcessData: ForeignPropertyBsasData?,
    newFPBSAdjustments: Adjustments?,
    submissionProgress: SubmissionState,
    hasNewAdjustments: Boolean,
    scrollState: ScrollState,
    displayControl: androidx.compose.runtime.MutableState<DisplayControl>,
) {
    // one page per two properties of adjustments, then one page of calculations
    val images = mutableListOf<BufferedImage>()
    // One adjustments page per two properties, then one calculations page. For example, 5
    // properties give chunks of 2, 2 and 1, so 4 images in all. With null data or no property
    // details, only the calculations page is produced.
    fpbsasProcessData
        ?.fPropertyDetails
        ?.chunked(2)
        ?.forEach { chunk ->
            images +=
                PrintHelper.renderToImage {
                    // Every page receives the full data and new adjustments. Only the details list
                    // is narrowed to the chunk.
                    adjustmentsTabContent(
                        fpbsasProcessData,
                        chunk,
                        newFPBSAdjustments,
                        submissionProgress,
                        hasNewAdjustments,
                        scrollState,
                        displayControl,
                    )
                }
        }
    // Added even when the data is null, so onPrint always receives at least one image.
    images +=
        PrintHelper.renderToImage {
            calculationsTabContent(
                fpbsasProcessData,
                newFPBSAdjustments,
                submissionProgress,
                hasNewAdjustments,
                scrollState,
                displayControl,
            )
        }
    // Adjustments pages come first, then the calculations page.
    onPrint(images)
}

/**
 * The remember keys of handleSubmit include newFPBSAdjustments, so the value captured here is the
 * current one. The scroll lands on the result section, which is drawn only when new adjustments
 * exist.
 */
private fun scrollAndNotify(
    scope: CoroutineScope,
    newFPBSAdjustments: Adjustments?,
    scrollState: ScrollState,
    onSubmit: ((Adjustments) -> Unit),
) {
    // The scroll runs in its own coroutine; onSubmit is called straight away without waiting for
    // it to finish.
    scope.launch {
        // scroll to the end of the content
        scrollState.animateScrollTo(scrollState.maxValue)
    }
    // Nothing is submitted when there are no new adjustments; the scroll still happens.
    if (newFPBSAdjustments != null) {
        onSubmit(newFPBSAdjustments)
    }
}

/**
 * Reached from the close icon and Back through handleClose. For example, once a submission has
 * moved the state out of Pending and UserWait, canSubmit is false and the dialog closes without
 * asking.
 */
private fun confirmOrDismiss(
    hasNewAdjustments: Boolean,
    canSubmit: Boolean,
    onDismiss: () -> Unit,
    showDismissWarning: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The discard warning is needed only when there are unsubmitted adjustments that can still be
    // submitted. In every other case the dialog closes at once.
    if (hasNewAdjustments && canSubmit) {
        setDialogShown(showDismissWarning, true)
    } else {
        onDismiss()
    }
}

/**
 * The warning is cleared before onDismiss runs, so it is already hidden whatever the callback
 * does.
 */
private fun hideDialogAndInvoke(
    onDismiss: () -> Unit,
    showDismissWarning: androidx.compose.runtime.MutableState<Boolean>,
) {
    setDialogShown(showDismissWarning, false)
    onDismiss()
}

/**
 * Used by the alert's Back button. It hides the warning and leaves the main dialog and its
 * unsubmitted adjustments open.
 */
private fun closeDialog(showDismissWarning: androidx.compose.runtime.MutableState<Boolean>) {
    setDialogShown(showDismissWarning, false)
}

/**
 * Used as the alert's onDismissRequest. It has the same effect as Back: the warning hides and the
 * main dialog stays.
 */
private fun dismissDialog(showDismissWarning: androidx.compose.runtime.MutableState<Boolean>) {
    setDialogShown(showDismissWarning, false)
}

/**
 * Reached only from tab clicks in the on-screen content.
 */
private fun updateDisplayType(
    displayType: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    setDisplayType(displayType, value)
}

/**
 * Reached only from the on-screen chip rows. Print pages pass no-ops instead.
 */
private fun updateDisplayControl(
    displayControl: androidx.compose.runtime.MutableState<DisplayControl>,
    value: DisplayControl,
) {
    setDisplayControl(displayControl, value)
}

/**
 * Called during composition by renderDialogContent and both print pages, and also from printPages
 * at click time.
 */
private fun getDisplayControl(displayControl: androidx.compose.runtime.MutableState<DisplayControl>): DisplayControl {
    return displayControl.value
}

private fun setDisplayControl(
    displayControl: androidx.compose.runtime.MutableState<DisplayControl>,
    value: DisplayControl,
) {
    displayControl.value = value
}

private fun isDialogShown(showDismissWarning: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showDismissWarning.value
}

/**
 * The only writer of the discard warning flag. It is set true by confirmOrDismiss and false by the
 * three alert handlers.
 */
private fun setDialogShown(
    showDismissWarning: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showDismissWarning.value = value
}

private fun getDisplayType(displayType: androidx.compose.runtime.MutableState<String>): String {
    return displayType.value
}

/**
 * The only writer of the tab key, so the key only ever holds TAB_ADJUSTMENTS or TAB_CALCULATIONS.
 */
private fun setDisplayType(
    displayType: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    displayType.value = value
}

/**
 * No-op handlers for the adjustments print page.
 */
private fun ignoreString(value: String) = Unit

/**
 * Passed as the display change callback on adjustments print pages, where the chip row has nothing
 * to update.
 */
private fun ignoreDisplayControl(value: DisplayControl) = Unit

private fun doNothing() = Unit

private fun doNothingElse() = Unit

/**
 * Used in compact rendering to leave country-level detail rows out of the calculations.
 */
private fun isNotCountryLevelDetail(entry: Map.Entry<ValueMap, DataValue>): Boolean {
    // Keys are compared through NameMatcher rather than by equality, so any key it accepts as
    // countryLevelDetail is dropped.
    return !NameMatcher.matchesName(entry.key, "countryLevelDetail")
}

/**
 * The on-screen predicate, so the interactive calculations show every entry, country-level detail
 * included.
 */
private fun acceptAllEntries(entry: Map.Entry<ValueMap, DataValue>): Boolean {
    return true
}

/**
 * No-op handlers for the calculations print page.
 */
private fun ignoreStringChange(value: String) = Unit

/**
 * Stands in for chip row changes on the calculations print page.
 */
private fun ignoreDisplayControlChange(value: DisplayControl) = Unit

private fun ignoreLoadForCalculations() = Unit

/**
 * Neither print page can start a load or a zero declaration, because both pass no-ops for those
 * buttons. The buttons are not drawn in compact mode anyway.
 */
private fun ignoreDeclareZeroForCalculations() = Unit
