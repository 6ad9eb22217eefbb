/*
 * Shows a self-employment business source adjustable summary on two tabs, adjustments and summary
 * calculation, and lets the user load adjustments, declare zero adjustments, submit or print. The
 * dialog function keeps the selected tab, the display options, the scroll position and a discard
 * confirmation flag. It wraps a content lambda that is rendered live with the selected tab, or
 * once per tab in print mode. The content composable reads metadata and calculations from the
 * summary, and a separate section composable lists the adjustments. Closing while adjustments are
 * pending and a submission is waiting goes through a confirmation first.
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
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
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
 * Selects the adjustments tab. Any other display type string, such as "calculations", selects the
 * calculation tab.
 */
private const val ADJUSTMENTS = "adjustments"

/**
 * A self-employment business source adjustable summary: its adjustments (the spreadsheet's once
 * loaded, or zero adjustments once declared) and its calculation, on two tabs. Closing with
 * adjustments that are still to be sent asks before they are discarded; Print hands on both tabs.
 */
@Composable
fun ProcessSEBSASDialog(
    seBSASProcessData: DetailRecord?,
    isTestMode: Boolean,
    isAgent: Boolean,
    newSEBSAdjustments: SelfEmploymentAdjustments?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: (SelfEmploymentAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    // The display options are shared by both tabs and changed from the column header controls.
    val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
    // The tab shown in the live dialog, which starts on adjustments and is moved there again by
    // Submit.
    val displayType = remember { mutableStateOf(ADJUSTMENTS) }
    // When set, the discard confirmation is drawn over the content.
    val confirmDiscard = remember { mutableStateOf(false) }
    val hasChanges = newSEBSAdjustments != null
    // Submission is possible only while pending or waiting on the user. Together with hasChanges,
    // this enables Submit and decides whether closing needs confirmation.
    val waiting = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Used for both dismiss and Back. With pending adjustments and a pending submission it asks
    // first. Once the state leaves pending and user wait, the dialog closes straight away.
    val close = { if (hasChanges && waiting) confirmDiscard.value = true else onDismiss() }
    // A single lambda renders the live tab and each printed page, so print and screen stay alike
    // apart from the type and display options passed in.
    val content: @Composable (String, DisplayControl) -> Unit = { type, control ->
        SEBSASContent(seBSASProcessData, type, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, control,
            { displayType.value = it }, { displayControl.value = it }, onLoad, onDeclareZero)
    }
    // Print renders the adjustments page and then the calculations page in print mode, giving two
    // images in that order. Submit switches to the adjustments tab, where the result section
    // lives, and scrolls to its end before sending.
    showDialog(
        "Process Self-Employment Business Source Adjustable Summary",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = close,
        actions = ActionButton(
            warningText = HmrcValidation.submitWarningText(isAgent, isTestMode),
            enabled = waiting && hasChanges,
            onPrint = { onPrint(listOf(ADJUSTMENTS, "calculations").map { type -> PrintHelper.renderToImage { content(type, displayControl.value.copy(printMode = true)) } }) },
            onSubmit = {
                displayType.value = ADJUSTMENTS
                scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                if (newSEBSAdjustments != null) onSubmit(newSEBSAdjustments)
            },
            onBack = close,
        ),
    ) {
        // The live dialog shows only the selected tab, with display options as the user set them.
        content(displayType.value, displayControl.value)
        // Discard first clears the flag and then closes, while Back only clears it and leaves the
        // adjustments in place.
        if (confirmDiscard.value) {
            AlertDialog(
                onDismissRequest = { confirmDiscard.value = false },
                confirmButton = { Button(onClick = { confirmDiscard.value = false; onDismiss() }, content = ProcessSEBSASDialogComposables.discardButton) },
                dismissButton = { Button(onClick = { confirmDiscard.value = false }, content = ProcessSEBSASDialogComposables.backButton) },
                title = ProcessSEBSASDialogComposables.confirmDiscardText,
                text = ProcessSEBSASDialogComposables.discardWarningText,
            )
        }
    }
}

/**
 * Draws the header with metadata and the load and declare zero buttons, then the tab row (or a
 * page heading when printing), and then the adjustments list or the calculation comparison. In
 * print mode the header appears only on the adjustments page, and the buttons never appear.
 */
@Composable
private fun SEBSASContent(
    data: DetailRecord?,
    displayType: String,
    newAdjustments: SelfEmploymentAdjustments?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
) {
    // Null when no record has arrived, and then the header shows a waiting message.
    val summary = data?.getAdjustableSummary()
    val printMode = displayControl.printMode
    // Print mode adds page margins on top of the normal 16dp padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp)
            .then(if (printMode) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        // Printed, the head shows on the adjustments page only.
        if (displayType == ADJUSTMENTS || !printMode) {
            Heading("Self-Employment Business Source Adjustable Summary")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each metadata field goes through the same labelled row, and the dates are
                // formatted first.
                Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                    summary?.getMetadata()?.let { metadata ->
                        LabelledValue("Tax Year", metadata.getTaxYear())
                        LabelledValue("Status", metadata.getSummaryStatus())
                        LabelledValue("Requested", DateFormatter.formatDateTime(metadata.getRequestedDateTime()))
                        LabelledValue("Adjusted", DateFormatter.formatDateTime(metadata.getAdjustedDateTime()))
                    } ?: Text("Waiting for SE Business Source Adjustable Summary data")
                }
                // Offered until the summary is adjusted; either button, once pressed, disables both.
                if (summary?.getMetadata()?.getAdjustedDateTime().isNullOrEmpty() && !printMode) {
                    // Both buttons share this flag, so pressing either disables both. It resets
                    // only if this branch leaves composition.
                    val enabled = remember { mutableStateOf(true) }
                    Spacer(Modifier.width(32.dp))
                    Button(onClick = { enabled.value = false; onLoad() }, enabled = enabled.value, content = ProcessSEBSASDialogComposables.loadAdjustmentsButton)
                    Spacer(Modifier.width(32.dp))
                    Button(onClick = { enabled.value = false; onDeclareZero() }, enabled = enabled.value, content = ProcessSEBSASDialogComposables.declareZeroButton)
                }
            }
            HorizontalDivider()
        }
        // With neither a summary nor pending adjustments there is nothing to list, so only the
        // header remains.
        if (summary == null && newAdjustments == null) return@Column
        // An adjusted calculation switches the calculation tab title and turns on old-to-new
        // comparison there.
        val adjusted = summary?.getAdjustedSummaryCalculation() != null
        val calculationTitle = if (adjusted) "Adjusted Summary Calculation" else "Adjustable Summary Calculation"
        if (!printMode) {
            // Index 0 is adjustments and index 1 is any other type, matching the two tabs below.
            PrimaryTabRow(selectedTabIndex = if (displayType == ADJUSTMENTS) 0 else 1) {
                Tab(selected = displayType == ADJUSTMENTS, onClick = { onDisplayTypeChange(ADJUSTMENTS) }, text = ProcessSEBSASDialogComposables.titleText)
                Tab(selected = displayType != ADJUSTMENTS, onClick = { onDisplayTypeChange("calculations") },
                    text = { Text(calculationTitle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge) })
            }
            Spacer(Modifier.height(32.dp))
        } else {
            // In print mode the tabs become a heading naming the page's content.
            Heading(if (displayType == ADJUSTMENTS) "Adjustments" else calculationTitle)
        }
        // The adjustments tab always reads "Value". The calculation tab reads "Old Value -> New
        // Value" only when an adjusted calculation exists.
        DataTitleChipButtonsRow(listOf("Description", if (displayType != ADJUSTMENTS && adjusted) "Old Value -> New Value" else "Value", "Reference"),
            displayControl, onDisplayControlChange)
        Row {
            // Only this column scrolls, and it takes the width the 16dp scrollbar leaves.
            Column(
                modifier = Modifier.weight(1f).padding(start = 16.dp, end = 16.dp, bottom = 16.dp).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (displayType == ADJUSTMENTS) {
                    // The adjustments waiting to be sent, else those the summary holds.
                    AdjustmentsSection(newAdjustments ?: summary?.getAdjustments(), displayControl)
                    // The submission result is shown only with pending adjustments, below the list
                    // it relates to.
                    if (hasChanges) ResultSection(submissionProgress)
                } else {
                    Column(modifier = Modifier.padding(start = 16.dp)) {
                        // The adjustable calculation gives the old values and the adjusted one the
                        // new values. Comparison mode is forced to match adjusted whatever the
                        // shared options hold, and a missing adjustable calculation becomes an
                        // empty list.
                        SourceComparisonRows("", summary?.getAdjustableSummaryCalculation()?.entries.orEmpty(),
                            summary?.getAdjustedSummaryCalculation()?.entries, displayControl.copy(comparisonMode = adjusted))
                    }
                }
            }
            // The scrollbar tracks the same scroll state that Submit scrolls to the end.
            VerticalScrollbar(adapter = rememberScrollbarAdapter(scrollState), modifier = Modifier.width(16.dp).fillMaxHeight())
        }
    }
}

/**
 * Chooses one of three layouts: a message when there are no adjustments, the single
 * zero-adjustments entry, or the income, expenses and additions groups. None of them compare
 * against other values.
 */
@Composable
private fun AdjustmentsSection(adjustments: SelfEmploymentAdjustments?, displayControl: DisplayControl) {
    Heading("Adjustments")
    Column(modifier = Modifier.padding(start = 16.dp)) {
        when {
            adjustments == null -> Text("No adjustments have been made")
            // A zero declaration keeps only the entries whose key matches "zeroAdjustments", so
            // the other fields are hidden.
            adjustments.isZeroAdjustments ->
                SourceComparisonRows("", adjustments.getEntries().filter { it.key.matchesName("zeroAdjustments") }, null, displayControl)
            else -> {
                // Each group is optional. A present group gets a label row followed by its
                // entries, and an absent group draws nothing, not even its label.
                adjustments.income?.let { SourceLabelRow("Income", displayControl); SourceComparisonRows("", it.entries, null, displayControl) }
                adjustments.expenses?.let { SourceLabelRow("Expenses", displayControl); SourceComparisonRows("", it.getEntries(), null, displayControl) }
                adjustments.additions?.let { SourceLabelRow("Additions", displayControl); SourceComparisonRows("", it.entries, null, displayControl) }
            }
        }
    }
}

/**
 * The shared heading style for page titles and section headings in this dialog.
 */
@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
}
