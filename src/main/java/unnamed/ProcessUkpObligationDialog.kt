/*
 * Shows a dialog for processing a UK property quarterly obligation: a header with the period, due
 * date and status, an optional load button, then income and expense rows from a stored submission,
 * optionally compared with a new one, and the submission result. ProcessUKPObligationDialog holds
 * the display-control state and a single scroll state, and passes both to UKPObligationContent for
 * the live dialog and again for the printed image. UKPObligationContent decides which submission
 * is treated as old and which as new. IncomeSection and ExpensesSection turn those periods into
 * entry lists for SourceComparisonRows.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Renders the same UKPObligationContent twice: once as the dialog body and once inside the print
 * callback with printMode forced to true. Both copies share one scroll state and one
 * display-control callback, so chip toggles made on screen also show up in the printed image.
 */
@Composable
fun ProcessUKPObligationDialog(
    ieReturnData: IEReturnProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    ukpPeriodSubmission: PropertyPeriod?,
    newUKPPeriodSubmission: PropertyPeriod?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onSubmit: (PropertyPeriod) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered so that changes made through onDisplayControlChange survive recomposition. Only
    // comparisonMode and printMode are overridden below.
    var displayControlState = remember {
        mutableStateOf(DisplayControl(false, false))
    }
    var currentDisplayControl by displayControlState
    // Reassigned on every recomposition, so comparisonMode always follows whether both a stored
    // and a new submission are present. Any comparisonMode value set through the callback is
    // replaced on the next pass.
    currentDisplayControl = currentDisplayControl.copy(
        comparisonMode = ukpPeriodSubmission != null && newUKPPeriodSubmission != null
    )
    // hasChanges is true when a new submission is waiting or the return is still open, even with
    // nothing new loaded.
    val hasPendingChanges = newUKPPeriodSubmission != null
    val hasChanges = hasPendingChanges || ieReturnData.ieReturn.isOpen()
    // The Pending and UserWait states both count as in progress, here and in UKPObligationContent.
    val isInProgress = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    showDialog(
        title = "Process UK Property Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText = HmrcValidation.submitWarningText(isAgent, isTestMode),
            enabled = isInProgress && hasChanges,
            onPrint = {
                // Render the content in closing (print) layout to an image
                val imageList = listOf(
                    PrintHelper.renderToImage {
                        // Prints the content in print layout: printMode true hides the load button
                        // and adds page margins. The result is one image in a single-element list.
                        UKPObligationContent(
                            ieReturnData = ieReturnData,
                            ukpPeriodSubmission = ukpPeriodSubmission,
                            newUKPPeriodSubmission = newUKPPeriodSubmission,
                            submissionProgress = submissionProgress,
                            hasChanges = hasChanges,
                            scrollState = scrollState,
                            displayControl = currentDisplayControl.copy(printMode = true),
                            onDisplayControlChange = { currentDisplayControl = it },
                            onLoad = onLoad
                        )
                    }
                )
                onPrint(imageList)
            },
            onSubmit = {
                coroutineScope.launch {
                    // maxValue is read after the 100 ms wait, so it reflects content composed by
                    // then. The animation then brings the end of the column, where ResultSection
                    // is drawn, into view.
                    delay(100.milliseconds)
                    scrollState.animateScrollTo(scrollState.maxValue)
                }
                if (newUKPPeriodSubmission != null) onSubmit(newUKPPeriodSubmission)
            },
            onBack = onDismiss
        ),
        content = {
            UKPObligationContent(
                ieReturnData = ieReturnData,
                ukpPeriodSubmission = ukpPeriodSubmission,
                newUKPPeriodSubmission = newUKPPeriodSubmission,
                submissionProgress = submissionProgress,
                hasChanges = hasChanges,
                scrollState = scrollState,
                displayControl = currentDisplayControl.copy(printMode = false),
                onDisplayControlChange = { currentDisplayControl = it },
                onLoad = onLoad
            )
        }
    )
}

/**
 * Draws the title and the period/status header, then returns early when there is no submission at
 * all. Otherwise it draws the chip header row and a scrolling column of income, expenses and, if
 * there are changes, the result. The scrollbar beside the column shares the same scroll state.
 */
@Composable
fun UKPObligationContent(
    ieReturnData: IEReturnProcessData,
    ukpPeriodSubmission: PropertyPeriod?,
    newUKPPeriodSubmission: PropertyPeriod?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit
) {
    // Loading is allowed only while the state is Pending or UserWait and nothing is yet pending or
    // open.
    val canLoadChanges = (submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait) && !hasChanges
    // In print mode these paddings are added inside the 16 dp padding that always applies.
    val printPadding = if (displayControl.printMode) {
        Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
    } else {
        Modifier
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(printPadding)
    ) {
        Text(
            text = "UK Property Quarterly Update",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
        // Pairs the status text with the load-button label. For a partial return, a period label
        // "A-B" gives "Partial to B". A label without '-' is used whole, and a null label prints
        // "null". An open return has an empty button label.
        val oblStatus = if (ieReturnData.ieReturn.isFulfilled()) {
            "Fulfilled" to "Load Amendments"
        } else if (ieReturnData.ieReturn.isPartial()) {
            "Partial to ${ukpPeriodSubmission?.periodLabel?.substringAfter('-')}" to "Load Updates"
        } else {
            "Open" to ""
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 300.dp)
            ) {
                LabelledValue("Period", ieReturnData.ieReturn.period)
                LabelledValue("Due by", ieReturnData.ieReturn.dueBy)
                LabelledValue("Status", oblStatus.first)
            }
            // The button appears only when a stored submission exists and no new one has been
            // loaded yet, and never in print mode.
            if ((ukpPeriodSubmission != null && newUKPPeriodSubmission == null) && !displayControl.printMode) {
                Spacer(modifier = Modifier.width(48.dp))
                Button(
                    enabled = canLoadChanges,
                    onClick = { onLoad() },
                    content = { Text(oblStatus.second) }
                )
            }
        }
        HorizontalDivider()
        // With neither submission, only the title and header are shown: no table, no scrollbar and
        // no result.
        if (ukpPeriodSubmission == null && newUKPPeriodSubmission == null) return
        val valueHeader = if (ukpPeriodSubmission != null && newUKPPeriodSubmission != null)
        {
            "Old Value -> New Value"
        } else {
            "Value"
        }
        DataTitleChipButtonsRow(
            titles = listOf("Description", valueHeader, "Reference"),
            displayControl = displayControl,
            onDisplayControlChange = onDisplayControlChange
        )
        // The early return above ensures at least one period is non-null. When only the new one
        // exists, it becomes the single "old" column, so no comparison is drawn.
        val oldUkpPeriodSubmission = ukpPeriodSubmission ?: newUKPPeriodSubmission!!
        // The new period is used as the comparison side only when a stored period also exists.
        // Otherwise it is already shown as the old side.
        val updatedUkpPeriodSubmission = if (ukpPeriodSubmission == null) null else newUKPPeriodSubmission
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the column all the row width left after the 16 dp scrollbar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                IncomeSection(
                    upp = oldUkpPeriodSubmission,
                    newUpp = updatedUkpPeriodSubmission,
                    displayControl = displayControl
                )

                ExpensesSection(
                    upp = oldUkpPeriodSubmission,
                    newUpp = updatedUkpPeriodSubmission,
                    displayControl = displayControl
                )

                // ResultSection is shown only when hasChanges is true.
                if (hasChanges) {
                    ResultSection(submissionProgress)
                }
            }
            VerticalScrollbar(
                modifier = Modifier.width(16.dp).fillMaxHeight(),
                adapter = rememberScrollbarAdapter(scrollState)
            )
        }
    }
}

/**
 * A period without income yields an empty old list. newEntries stays null when there is no new
 * period and becomes an empty list when there is one without entries.
 */
@Composable
private fun IncomeSection(
    upp: PropertyPeriod,
    newUpp: PropertyPeriod?,
    displayControl: DisplayControl
) {
    Text(
        text = "Income",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        val oldUkpPeriodIncome = upp.getIncome()
        val newUkpPeriodIncome = newUpp?.getIncome()
        val oldEntries = oldUkpPeriodIncome?.entries ?: emptyList()
        val newEntries = newUkpPeriodIncome?.entries
        SourceComparisonRows(
            entries = oldEntries,
            newEntries = newEntries,
            displayControl = displayControl
        )
    }
}

/**
 * Both periods may be null. Missing expenses yield an empty old list in either branch.
 */
@Composable
private fun ExpensesSection(
    upp: PropertyPeriod?,
    newUpp: PropertyPeriod?,
    displayControl: DisplayControl
) {
    Text(
        text = "Expenses",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        val oldUkpPeriodExpenses = upp?.getExpenses()
        val newUkpPeriodExpenses = newUpp?.getExpenses()
        // Consolidated expenses: show only the checked fields; otherwise all entries except the consolidated one
        if (
            newUpp?.hasConsolidatedExpenses() == true ||
            (upp?.hasConsolidatedExpenses() == true && newUpp == null)
        ) {
            // Shows only the fields in PropertyPeriod.checkedFields, in that order, dropping any
            // the expenses don't hold. The consolidated branch is taken when the new period uses
            // consolidated expenses, or when there is no new period and the old one does. In that
            // case newEntries is an empty list rather than null.
            val oldEntries = PropertyPeriod.checkedFields.mapNotNull { oldUkpPeriodExpenses?.getDataEntry(it) }
            val newEntries = PropertyPeriod.checkedFields.mapNotNull { newUkpPeriodExpenses?.getDataEntry(it) }
            SourceComparisonRows(
                entries = oldEntries,
                newEntries = newEntries,
                displayControl = displayControl
            )
        } else {
            // Lists every expense entry except the one whose key matches consolidatedExpenses.
            // newEntries stays null when there is no new period.
            val oldEntries = oldUkpPeriodExpenses?.entries?.filter { !it.key.matchesName("consolidatedExpenses") }
            val newEntries = newUkpPeriodExpenses?.entries?.filter { !it.key.matchesName("consolidatedExpenses") }
            SourceComparisonRows(
                entries = oldEntries ?: emptyList(),
                newEntries = newEntries,
                displayControl = displayControl
            )
        }
    }
}
