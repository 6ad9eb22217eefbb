/*
 * Builds a dialog for reviewing and submitting a Self-Employment obligation: a summary of period,
 * due date and status, then income, expenses and disallowable-expense sections comparing an old
 * submission with a new one. The dialog remembers one MutableState<DisplayControl> and one
 * ScrollState, and passes both to the on-screen body and to the compact body that printing renders
 * to an image. Both bodies copy the shared control, set their own compact flag and delegate to
 * SEObligationContent, and changes from the title row are written back through
 * applyDisplayControl. Submitting scrolls the content to its end and forwards the new submission
 * to onSubmit.
 */
package unnamed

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ScrollState
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog for processing a Self-Employment obligation.
 * Shows the obligation's period, due date and status, and the old and/or new
 * SE period submission values.
 */
@Composable
fun ProcessSEObligationDialog(
    ieReturnData: IEReturnProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    sePeriodSubmission: SelfEmploymentPeriod?,
    newSEPeriodSubmission: SelfEmploymentPeriod?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onSubmit: (SelfEmploymentPeriod) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps this state across recompositions, so the on-screen body, the print rendering
    // and the title chip row all read and write the same DisplayControl.
    val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
    // Runs on every composition and changes only comparisonMode, which is true only when both the
    // old and the new submission are present; other flags keep their current values.
    applyDisplayControl(
        displayControl,
        getDisplayControl(displayControl).copy(comparisonMode = sePeriodSubmission != null && newSEPeriodSubmission != null)
    )

    // Counts as changed when a new submission exists or the return is still open, e.g. an open
    // return with no new submission still gives true.
    val hasChanges = newSEPeriodSubmission != null || (ieReturnData.ieReturn.isOpen())
    // Only the Pending and UserWait states count as submitting; any other SubmissionState gives
    // false.
    val submitting = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    val verticalState = rememberScrollState()
    val scope = rememberCoroutineScope()
    showDialog(
        "Process Self-Employment Obligation",
        width = 1200.dp, height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText = HmrcValidation.submitWarningText(isAgent, isTestMode),
            enabled = submitting && hasChanges,
            onPrint = { printObligationBody(onPrint, ieReturnData, sePeriodSubmission, newSEPeriodSubmission, submissionProgress, hasChanges, verticalState, onLoad, displayControl) },
            onSubmit = { scrollAndNotify(scope, newSEPeriodSubmission, verticalState, onSubmit) },
            onBack = onDismiss
        ),
        content = {
            OnScreenObligationBody(ieReturnData, sePeriodSubmission, newSEPeriodSubmission, submissionProgress, hasChanges, verticalState, onLoad, displayControl)
        }
    )
}

/**
 * Print variant of the body, rendered off-screen by printObligationBody rather than placed in the
 * dialog.
 */
@Composable
private fun CompactObligationBody(
    ieReturnData: IEReturnProcessData,
    sePeriodSubmission: SelfEmploymentPeriod?,
    newSEPeriodSubmission: SelfEmploymentPeriod?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    onLoad: () -> Unit,
    displayControl: MutableState<DisplayControl>
) {
    // The compact flag is set only on this local copy, so rendering for print leaves the shared
    // state's compact value unchanged.
    val control = getDisplayControl(displayControl).copy(compact = true)
    val onDisplayControlChange: (DisplayControl) -> Unit = { applyDisplayControl(displayControl, it) }

    SEObligationContent(ieReturnData, sePeriodSubmission, newSEPeriodSubmission, submissionProgress, hasChanges, scrollState, control, onDisplayControlChange, onLoad)
}

/**
 * Body shown inside the dialog, with the Load button and no extra print padding.
 */
@Composable
private fun OnScreenObligationBody(
    ieReturnData: IEReturnProcessData,
    sePeriodSubmission: SelfEmploymentPeriod?,
    newSEPeriodSubmission: SelfEmploymentPeriod?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    onLoad: () -> Unit,
    displayControl: MutableState<DisplayControl>
) {
    // As in the compact body, compact=false is applied to a copy and not stored in the shared
    // state.
    val control = getDisplayControl(displayControl).copy(compact = false)
    val onDisplayControlChange: (DisplayControl) -> Unit = { applyDisplayControl(displayControl, it) }

    SEObligationContent(ieReturnData, sePeriodSubmission, newSEPeriodSubmission, submissionProgress, hasChanges, scrollState, control, onDisplayControlChange, onLoad)
}

/**
 * Lays out the summary header, the optional Load button and, when at least one submission exists,
 * the scrolling comparison sections with their own scrollbar.
 */
@Composable
fun SEObligationContent(
    ieReturnData: IEReturnProcessData,
    sePeriodSubmission: SelfEmploymentPeriod?,
    newSEPeriodSubmission: SelfEmploymentPeriod?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit
) {
    // Load is enabled only while progress is Pending or UserWait and there are no changes, which
    // requires no new submission and a return that is not open.
    val loadEnabled = (submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait) && !hasChanges

    // Compact mode adds 64dp at start and top and 32dp at end on top of the common 16dp padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.compact) Modifier.padding(
                    start = 64.dp,
                    top = 64.dp,
                    end = 32.dp
                ) else Modifier
            )
    ) {
        // Showing summary details
        Row {
            Text(
                text = "Self-Employment Quarterly Update",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(ieReturnData.uniqueBusinessName)
        }
        // Fulfilled is checked before Partial, so a return reporting both shows as Fulfilled; the
        // empty label in the Open case only matters if the button is shown.
        val (status, actionLabel) = when {
            ieReturnData.ieReturn.isFulfilled() -> "Fulfilled" to "Load Amendments"
            // substringAfter('-') keeps the text after the first dash of the old submission's
            // formatted period, e.g. "A-B" gives "Partial to B".
            ieReturnData.ieReturn.isPartial() -> "Partial to ${sePeriodSubmission?.formattedPeriod?.substringAfter('-')}" to "Load Updates"
            else -> "Open" to ""
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 300.dp)
            ) {
                LabelledValue("Period", ieReturnData.ieReturn.period)
                LabelledValue("Due by", ieReturnData.ieReturn.dueBy)
                LabelledValue("Status", status)
            }

            // The button appears only when an old submission exists, no new one has been loaded
            // yet, and the view is not compact.
            if (sePeriodSubmission != null && newSEPeriodSubmission == null && (!displayControl.compact)) {
                Spacer(modifier = Modifier.width(48.dp))
                Button(
                    onClick = { onLoad() },
                    enabled = loadEnabled,
                ) {
                    Text(actionLabel)
                }
            }
        }
        HorizontalDivider()

        // With neither submission present, only the summary and divider are shown.
        if (sePeriodSubmission != null || newSEPeriodSubmission != null) {
            // The middle column heading switches to the old-to-new form only in comparison mode,
            // when both submissions exist.
            val valueTitle = if (sePeriodSubmission != null && newSEPeriodSubmission != null) "Old Value -> New Value" else "Value"
            DataTitleChipButtonsRow(listOf("Description", valueTitle, "Reference"), displayControl, onDisplayControlChange)
            // The non-null assertion holds because the enclosing check guarantees at least one
            // submission; with only a new submission, it becomes the displayed base.
            val seps = sePeriodSubmission ?: newSEPeriodSubmission!!
            // newSeps is non-null only when both submissions exist, so a lone new submission is
            // shown as seps and never as its own comparison.
            val newSeps = sePeriodSubmission?.let { newSEPeriodSubmission }
            Row {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    IncomeSection(seps, newSeps, displayControl)
                    ExpensesSection(seps, newSeps, displayControl)
                    DisallowableExpensesSection(seps, newSeps, displayControl)
                    // The result section appears only when there are changes to submit.
                    if (hasChanges) {
                        ResultSection(submissionProgress)
                    }
                }
                // The scrollbar shares scrollState with the column, the same state that
                // scrollAndNotify animates on submit.
                VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.width(16.dp).fillMaxHeight())
            }
        }
    }
}

/**
 * Shows every income entry of the base submission, with new entries passed alongside when
 * comparing.
 */
@Composable
private fun IncomeSection(
    seps: SelfEmploymentPeriod?,
    newSeps: SelfEmploymentPeriod?,
    displayControl: DisplayControl
) {
    Text(
        text = "Income",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )

    Column(modifier = Modifier.padding(start = 16.dp)) {
        val oldEntries = seps?.periodIncome?.entries ?: emptyList()
        // Unlike the old entries, these are not defaulted, so they stay null outside comparison
        // mode.
        val newEntries = newSeps?.periodIncome?.entries
        SourceComparisonRows(entries = oldEntries, newEntries = newEntries, displayControl = displayControl)
    }
}

/**
 * Shows either the single consolidated expense row or the itemised expenses, never both.
 */
@Composable
private fun ExpensesSection(
    seps: SelfEmploymentPeriod?,
    newSeps: SelfEmploymentPeriod?,
    displayControl: DisplayControl
) {
    Text(
        text = "Expenses",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )

    Column(modifier = Modifier.padding(start = 16.dp)) {
        // A present new submission decides alone: if it has no consolidated expenses the result is
        // false even when the old one has them, and the old submission decides only when newSeps
        // is null.
        val consolidated = newSeps?.hasConsolidatedExpenses() == true || (seps?.hasConsolidatedExpenses() == true && newSeps == null)
        if (consolidated) {
            val oldEntry = seps?.periodExpenses?.getDataEntry("consolidatedExpenses")
            val newEntry = newSeps?.periodExpenses?.getDataEntry("consolidatedExpenses")
            // An empty label is passed for the single consolidated row.
            SourceComparisonRow("", oldEntry, newEntry, displayControl)
        } else {
            // Entries whose key NameMatcher matches consolidatedExpenses are dropped so the
            // itemised list does not repeat that total.
            val oldEntries = seps?.periodExpenses?.getEntries()?.filterNot {
                NameMatcher.matchesName(
                    it.key,
                    "consolidatedExpenses"
                )
            }
            val newEntries = newSeps?.periodExpenses?.getEntries()?.filterNot {
                NameMatcher.matchesName(
                    it.key,
                    "consolidatedExpenses"
                )
            }
            SourceComparisonRows(entries = oldEntries ?: emptyList(), newEntries = newEntries, displayControl = displayControl)
        }
    }
}

/**
 * Hidden under the same consolidated test the expenses section uses, so disallowable expenses
 * appear only alongside itemised expenses.
 */
@Composable
private fun DisallowableExpensesSection(
    seps: SelfEmploymentPeriod?,
    newSeps: SelfEmploymentPeriod?,
    displayControl: DisplayControl
) {
    if (!(newSeps?.hasConsolidatedExpenses() == true || (seps?.hasConsolidatedExpenses() == true && newSeps == null))) {
        Text(
            text = "Disallowable Expenses",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary
        )

        Column(modifier = Modifier.padding(start = 16.dp)) {
            val oldEntries = seps?.periodDisallowableExpenses?.entries ?: emptyList()
            // Here missing new entries default to an empty list, while the income section leaves
            // them null.
            val newEntries = newSeps?.periodDisallowableExpenses?.entries ?: emptyList()
            SourceComparisonRows(entries = oldEntries, newEntries = newEntries, displayControl = displayControl)
        }
    }
}

// Helper methods for state manipulation
private fun getDisplayControl(controlState: MutableState<DisplayControl>): DisplayControl {
    return controlState.value
}

/**
 * Writing the value schedules recomposition of every composable that reads this state, including
 * the dialog itself.
 */
private fun applyDisplayControl(controlState: MutableState<DisplayControl>, newControl: DisplayControl) {
    controlState.value = newControl
}

/**
 * Called from the print action rather than during composition; it passes the shared scroll and
 * display state into the compact body.
 */
private fun printObligationBody(
    onPrint: (List<BufferedImage>) -> Unit,
    ieReturnData: IEReturnProcessData,
    sePeriodSubmission: SelfEmploymentPeriod?,
    newSEPeriodSubmission: SelfEmploymentPeriod?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    onLoad: () -> Unit,
    displayControl: MutableState<DisplayControl>
) {
    // The whole compact body becomes one image, so onPrint always receives a list of exactly one
    // image.
    onPrint(listOf(PrintHelper.renderToImage { CompactObligationBody(ieReturnData, sePeriodSubmission, newSEPeriodSubmission, submissionProgress, hasChanges, scrollState, onLoad, displayControl) }))
}

private fun scrollAndNotify(
    scope: CoroutineScope,
    newSEPeriodSubmission: SelfEmploymentPeriod?,
    scrollState: ScrollState,
    onSubmit: (SelfEmploymentPeriod) -> Unit
) {
    // launch returns at once, so the scroll animation runs alongside the onSubmit call below
    // rather than before it.
    scope.launch {
        // Bring the end of the content, where the result section is shown, into view
        scrollState.animateScrollTo(scrollState.maxValue)
    }
    // Without a new submission the method only scrolls and onSubmit is not called.
    newSEPeriodSubmission?.let { onSubmit(it) }
}
