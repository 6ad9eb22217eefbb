/*
 * Shows a UK property business's annual allowances and adjustments for one tax year, with the
 * authority's figures beside those read from the spreadsheet. ProcessUKPAAADialog holds a
 * DisplayControl state and hands it to UKPAAAContent, which draws the figures and writes changes
 * back through a callback. The same content lambda draws both the dialog body and the printed
 * page, and printing passes a copy with printMode set. Load and Delete go straight to their
 * callbacks. Submit first scrolls the figures to the bottom, where the result section shows, and
 * then passes on the spreadsheet's figures.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch

/**
 * The UK property's annual allowances and adjustments for the tax year: the authority's beside the
 * spreadsheet's, Load Amendments and Delete (once confirmed) for the authority's, and the button
 * row that prints the figures and sends the spreadsheet's.
 */
@Composable
fun ProcessUKPAAADialog(
    ukpAAAProcessData: BusinessProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    ukpAnnualAllowAndAdjust: UkPropertyAllowAndAdjust?,
    newUKPAnnualAllowAndAdjust: UkPropertyAllowAndAdjust?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (UkPropertyAllowAndAdjust) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered across recompositions, so the display choices the chip buttons set survive
    // redraws.
    val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
    // Only comparisonMode is rewritten on every recomposition, from whether both sets of figures
    // are present. Every other field keeps what was last set.
    displayControl.value = displayControl.value.copy(comparisonMode = ukpAnnualAllowAndAdjust != null && newUKPAnnualAllowAndAdjust != null)
    // "Changes" means only that spreadsheet figures exist; they are not compared with the
    // authority's.
    val hasChanges = newUKPAnnualAllowAndAdjust != null
    // True while the submission is Pending or waiting on the user. Together with hasChanges, this
    // enables the action buttons.
    val waiting = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Takes the DisplayControl as a parameter so the print path can pass a modified copy without
    // touching the state the dialog shows.
    val content: @Composable (DisplayControl) -> Unit = { control ->
        UKPAAAContent(ukpAAAProcessData, ukpAnnualAllowAndAdjust, newUKPAnnualAllowAndAdjust, submissionProgress, hasChanges, scrollState, control,
            { displayControl.value = it }, onLoad, onDelete)
    }
    // The scroll in onSubmit is launched and not awaited, so onSubmit runs before the animation
    // ends.
    showDialog(
        "Process Annual Allowances and Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText = HmrcValidation.submitWarningText(isAgent, isTestMode),
            enabled = waiting && hasChanges,
            // The print copy has wider margins and no buttons.
            onPrint = { onPrint(listOf(PrintHelper.renderToImage { content(displayControl.value.copy(printMode = true)) })) },
            onSubmit = {
                scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                if (newUKPAnnualAllowAndAdjust != null) onSubmit(newUKPAnnualAllowAndAdjust)
            },
            onBack = onDismiss,
        ),
    ) { content(displayControl.value) }
}

/**
 * Draws the heading, the tax year facts, the Load and Delete buttons and the scrollable figures.
 * An early return leaves only the heading block when neither set of figures exists.
 */
@Composable
private fun UKPAAAContent(
    processData: BusinessProcessData,
    ukpAAA: UkPropertyAllowAndAdjust?,
    newUkpAAA: UkPropertyAllowAndAdjust?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
) {
    // Load is enabled while the submission waits to be made, until it has been used.
    val loadEnabled = remember { mutableStateOf(submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait) }
    // Expected in a form such as "2024-25"; only its first four characters are read, for the due
    // date.
    val taxYear = processData.taxYear
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp)
            .then(if (displayControl.printMode) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        // An empty trading name falls back to "UK Property".
        Heading(processData.businessSummary.tradingName.ifEmpty { "UK Property" } + " Annual Allowances and Adjustments")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 300.dp)) {
                // "2024-25" is due by 31st Jan 2026.
                LabelledValue("Tax Year", taxYear)
                // A year whose first four characters don't parse falls back to -2, which prints as
                // "31st Jan 0".
                LabelledValue("Due by", "31st Jan ${(taxYear.take(4).toIntOrNull() ?: -2) + 2}")
                // "Declared" only means the authority holds figures, whether or not spreadsheet
                // figures also exist.
                LabelledValue("Status", if (ukpAAA == null) "Undeclared" else "Declared")
            }
            // Load and Delete act on the authority's figures, so they are hidden without them, and
            // the printed copy never shows them.
            if (ukpAAA != null && !displayControl.printMode) {
                Spacer(Modifier.width(48.dp))
                // The remembered flag has no key, so once clicked, Load stays disabled until this
                // content leaves composition.
                Button(onClick = { loadEnabled.value = false; onLoad() }, enabled = loadEnabled.value, content = ProcessUKPAAADialogComposables.loadAmendmentsButton)
                // Delete is offered while no amendments wait to be sent.
                if (newUkpAAA == null) {
                    // Kept inside this branch, so the confirmation state is dropped when
                    // amendments arrive and the branch leaves composition.
                    val confirming = remember { mutableStateOf(false) }
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { confirming.value = true }, content = ProcessUKPAAADialogComposables.deleteButton)
                    if (confirming.value) {
                        // Closing or cancelling the alert only resets the flag. onDelete runs only
                        // from the confirm button.
                        AlertDialog(
                            onDismissRequest = { confirming.value = false },
                            confirmButton = { Button(onClick = { confirming.value = false; onDelete() }, content = ProcessUKPAAADialogComposables.confirmDeleteButton) },
                            dismissButton = { Button(onClick = { confirming.value = false }, content = ProcessUKPAAADialogComposables.cancelButton) },
                            title = ProcessUKPAAADialogComposables.confirmDeleteText,
                            text = ProcessUKPAAADialogComposables.deleteWarningText,
                        )
                    }
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        // Returns from the Column lambda only, so the heading and divider still show.
        if (ukpAAA == null && newUkpAAA == null) return@Column
        // The Value header reads "Old Value -> New Value" only when both sets exist, which matches
        // comparisonMode.
        DataTitleChipButtonsRow(listOf("Description", if (ukpAAA != null && newUkpAAA != null) "Old Value -> New Value" else "Value", "Reference"),
            displayControl, onDisplayControlChange)
        // The authority's figures are the base where held, with the spreadsheet's beside them.
        val figures = ukpAAA ?: newUkpAAA!!
        // When only spreadsheet figures exist they become the base, and nothing is set beside
        // them.
        val newFigures = if (ukpAAA == null) null else newUkpAAA
        Row {
            Column(
                modifier = Modifier.weight(1f).padding(start = 16.dp, end = 16.dp, bottom = 16.dp).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Heading("Adjustments")
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    // A missing adjustments block shows as no rows.
                    SourceComparisonRows("", figures.adjustments?.entries() ?: emptyList(), newFigures?.adjustments?.entries(), displayControl)
                }
                Heading("Allowances")
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    // The property income allowance is shown on its own instead of the itemised allowances.
                    if (newFigures?.hasSubmittedAllowances == true || (figures.hasSubmittedAllowances && newFigures == null)) {
                        SourceComparisonRow("", figures.allowances?.getDataEntry("propertyIncomeAllowance"),
                            newFigures?.allowances?.getDataEntry("propertyIncomeAllowance"), displayControl)
                    } else {
                        SourceComparisonRows("", figures.allowances?.entries() ?: emptyList(), newFigures?.allowances?.entries(), displayControl)
                    }
                }
                // The result section sits inside the scrolled column, at its end, where Submit
                // scrolls to.
                if (hasChanges) ResultSection(submissionProgress)
            }
            // Shares scrollState with the column beside it, so the bar tracks the same scroll that
            // Submit animates.
            VerticalScrollbar(adapter = rememberScrollbarAdapter(scrollState), modifier = Modifier.width(16.dp).fillMaxHeight())
        }
    }
}

/**
 * The section heading style used throughout this dialog.
 */
@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
}
