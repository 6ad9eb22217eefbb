/*
 * Builds the Compose dialog for reviewing a UK property business source adjustable summary and
 * submitting adjustments to it. showUkPbsasProcessDialog holds the UI state: the selected tab, the
 * display flags, the close warning and one scroll state. It passes that state down to
 * showUkPbsasContent, which draws the metadata header, the Load and Declare Zero buttons, a tab
 * row, and then either the adjustments view or the calculation view. Tab and flag changes flow
 * back up through callbacks, so the content function keeps no tab state of its own. Printing
 * renders the content off-screen twice in print mode, once per tab, and passes both images to
 * onPrint.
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
import kotlinx.coroutines.launch

/**
 * Shows the dialog for processing a UK property business source adjustable summary.
 *
 * @param ukpBSASProcessData adjustable summary data to display
 * @param isTestMode passed on to the declaration text
 * @param isAgent passed on to the declaration text
 * @param newUKPBSAdjustments adjustments waiting to be submitted, if any
 * @param submissionProgress current state of the submission
 * @param onPrint receives the rendered images of both tabs
 * @param onLoad loads the adjustable summary
 * @param onDeclareZero declares zero adjustments
 * @param onSubmit submits the new adjustments
 * @param onDismiss closes the dialog
 */
@Composable
fun showUkPbsasProcessDialog(
    ukpBSASProcessData: UkpBsasProcessData?,
    isTestMode: Boolean,
    isAgent: Boolean,
    newUKPBSAdjustments: UkPropertyAdjustments?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: (UkPropertyAdjustments) -> Unit,
    onDismiss: () -> Unit
) {
    // Kept at dialog level so the live view and the printed images start from the same flags;
    // printing only copies it with printMode set to true.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }
    // Any non-null pending adjustment object counts as a change; this flag decides both whether
    // closing asks for confirmation and whether the submission result section is drawn.
    val hasChanges = newUKPBSAdjustments != null
    var showCloseWarning by remember { mutableStateOf(false) }
    // Both Pending and UserWait count as in progress; every other SubmissionState lets the dialog
    // close without a warning.
    val inProgress = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    // The tab is keyed by a string, and only "adjustments" is ever tested, so any other value,
    // such as "calculations", falls through to the calculation view.
    var displayType by remember { mutableStateOf("adjustments") }
    // One scroll state serves both tabs and both printed renders, so the scroll position carries
    // over when switching tabs.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Closing while a submission with changes is in progress asks for confirmation first
    val requestClose = remember(hasChanges, inProgress, onDismiss) {
        {
            // For example, with pending adjustments and a Pending state, the warning is raised and
            // the dialog stays open; with no pending adjustments, onDismiss runs at once whatever
            // the state.
            if (hasChanges && inProgress) {
                showCloseWarning = true
            } else {
                onDismiss()
            }
        }
    }
    val title = "Process UK Property Business Source Adjustable Summary"
    val warningText = HmrcValidation.submitWarningText(isAgent, isTestMode)
    val submitEnabled = inProgress && hasChanges
    // The printed renders get no-op callbacks because a still image cannot be clicked; the
    // adjustments image is added first and the calculation image second.
    val printAction = {
        onPrint(buildList {
            add(PrintHelper.renderToImage {
                showUkPbsasContent(
                    ukpBSASProcessData, "adjustments", newUKPBSAdjustments, submissionProgress, hasChanges,
                    scrollState, displayControl.copy(printMode = true), {}, {}, {}, {}
                )
            })
            add(PrintHelper.renderToImage {
                showUkPbsasContent(
                    ukpBSASProcessData, "calculations", newUKPBSAdjustments, submissionProgress, hasChanges,
                    scrollState, displayControl.copy(printMode = true), {}, {}, {}, {}
                )
            })
        })
    }
    // Switches back to the adjustments tab, where the submission result is drawn below the
    // adjustments, and scrolls to the top; scrollTo suspends, so it runs in the remembered
    // coroutine scope.
    val submitAction = {
        displayType = "adjustments"
        scope.launch {
            scrollState.scrollTo(0)
        }
        newUKPBSAdjustments?.let { onSubmit(it) }
    }
    // The window close and the Back action both go through requestClose, so both paths show the
    // same confirmation while a submission with changes is in progress.
    showDialog(
        title,
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = requestClose,
        actions = ActionButton(
            warningText = warningText,
            enabled = submitEnabled,
            onPrint = printAction,
            onSubmit = { submitAction() },
            onBack = requestClose
        ),
        content = {
            showUkPbsasContent(
                ukpBSASProcessData, displayType, newUKPBSAdjustments, submissionProgress, hasChanges, scrollState,
                displayControl, { type ->
                    displayType = type
                }, { control ->
                    displayControl = control
                }, onLoad, onDeclareZero
            )
            if (showCloseWarning) {
                // Proceed hides the warning and then dismisses the dialog; Back, or dismissing the
                // alert itself, only hides the warning and leaves the dialog open.
                AlertDialog(
                    onDismissRequest = { showCloseWarning = false },
                    confirmButton = {
                        Button(onClick = {
                            showCloseWarning = false
                            onDismiss()
                        }) {
                            Text("Proceed")
                        }
                    },
                    dismissButton = {
                        Button(onClick = { showCloseWarning = false }) {
                            Text("Back")
                        }
                    },
                    title = { Text("Submission in progress") },
                    text = { Text("Closing now will abandon the adjustments being submitted.") }
                )
            }
        }
    )
}

/**
 * Displays the UK property business source adjustable summary with its tabs and data view.
 *
 * @param ukpBSASProcessData adjustable summary data
 * @param displayType "adjustments" or "calculations"
 * @param newUKPBSAdjustments adjustments waiting to be submitted, if any
 * @param submissionProgress current state of the submission
 * @param hasChanges whether the submission state is shown
 * @param scrollState scroll state for the content area
 * @param displayControl display flags, including print mode
 * @param onDisplayTypeChange called when another tab is selected
 * @param onDisplayControlChange called when the display flags change
 * @param onLoad loads the adjustable summary
 * @param onDeclareZero declares zero adjustments
 */
@Composable
fun showUkPbsasContent(
    ukpBSASProcessData: UkpBsasProcessData?,
    displayType: String,
    newUKPBSAdjustments: UkPropertyAdjustments?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit
) {
    // Null-safe down the chain, so a missing data object, summary or metadata gives a null time
    // here.
    val adjustedTime = ukpBSASProcessData?.adjustableSummary?.metadata?.adjustedDateTime
    // True for a null or empty adjusted time; it decides whether the Load and Declare Zero buttons
    // are offered.
    val isNotAdjusted = adjustedTime.isNullOrEmpty()
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).then(
            if (displayControl.printMode) {
                // Print mode adds wider margins on the start, top and end around the rendered
                // page.
                Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
            } else {
                Modifier
            }
        )
    ) {
        // On screen the heading block is always drawn; in print mode it appears only on the
        // adjustments image, so the printed pair carries it once.
        if (displayType == "adjustments" || !displayControl.printMode) {
            Text(
                "UK Property Business Source Adjustable Summary",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                    // The inner let yields null when metadata is missing, so the waiting text
                    // shows if the data object, the summary or its metadata is null.
                    ukpBSASProcessData?.adjustableSummary?.let { summary ->
                        summary.metadata?.let { metadata ->
                            showLabeledText("Tax Year", metadata.taxYear)
                            showLabeledText("Status", metadata.summaryStatus)
                            showLabeledText("Requested", DateFormatter.formatDateTime(metadata.requestedDateTime))
                            showLabeledText("Adjusted", DateFormatter.formatDateTime(metadata.adjustedDateTime))
                        }
                    } ?: Text("Waiting for UKP Business Source Adjustable Summary data")
                }
                if (isNotAdjusted && !displayControl.printMode) {
                    // A single flag is shared by both buttons, so pressing either one disables
                    // both; the flag lives only while this branch stays in composition and resets
                    // to enabled if the branch leaves and returns.
                    var buttonsEnabled by remember { mutableStateOf(true) }
                    Spacer(modifier = Modifier.width(32.dp))
                    Button(
                        onClick = {
                            buttonsEnabled = false
                            onLoad()
                        },
                        enabled = buttonsEnabled
                    ) {
                        Text("Load")
                    }
                    Spacer(modifier = Modifier.width(32.dp))
                    Button(
                        onClick = {
                            buttonsEnabled = false
                            onDeclareZero()
                        },
                        enabled = buttonsEnabled
                    ) {
                        Text("Declare Zero")
                    }
                }
            }
            HorizontalDivider()
        }
        // With neither a summary nor pending adjustments, rendering stops after the header,
        // skipping the tabs and data views.
        if (ukpBSASProcessData?.adjustableSummary == null && newUKPBSAdjustments == null) {
            return
        }
        val summary = ukpBSASProcessData?.adjustableSummary
        // Maps the string key to the tab index; any value other than "adjustments" selects index
        // 1.
        val selectedTab = if (displayType == "adjustments") 0 else 1
        // The second tab's title and the calculation column header both switch on whether an
        // adjusted calculation exists.
        val calculationTitle = if (summary?.adjustedSummaryCalculation == null) {
            "Adjustable Summary Calculation"
        } else {
            "Adjusted Summary Calculation"
        }
        if (!displayControl.printMode) {
            PrimaryTabRow(selectedTabIndex = selectedTab) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { onDisplayTypeChange("adjustments") },
                    text = {
                        Text(
                            "Adjustments",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { onDisplayTypeChange("calculations") },
                    text = {
                        Text(
                            calculationTitle,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
        } else {
            // In print mode the interactive tab row is replaced by a plain heading naming only the
            // tab being rendered.
            Row(modifier = Modifier.padding(vertical = 16.dp)) {
                if (displayType == "adjustments") {
                    Text(
                        "Adjustments",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                } else {
                    Text(
                        calculationTitle,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }
        }
        if (displayType == "adjustments") {
            // The header row receives onDisplayControlChange, so flag changes made there flow back
            // up to the dialog's displayControl.
            showCollection(listOf("Description", "Value", "Reference"), displayControl, onDisplayControlChange)
            Row {
                Column(
                    modifier = Modifier.weight(1f)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Pending adjustments take precedence: if the "ukProperty" value is a
                        // DataStructValue, its struct is wrapped as UkPropertyAdjustments; a null
                        // object, a missing key or another value type falls back to the summary's
                        // saved adjustments.
                        val adjustments = (newUKPBSAdjustments?.getDataValue("ukProperty") as? DataStructValue)
                            ?.dataStruct?.let { UkPropertyAdjustments(it) }
                            ?: summary?.adjustments
                        showAdjustmentsSection(adjustments, displayControl)
                        // The submission result is drawn only when pending adjustments exist,
                        // beneath the adjustments in the same scrolling column.
                        if (hasChanges) {
                            ResultSection(submissionProgress)
                        }
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        } else {
            // When an adjusted calculation exists, the value column is headed "Old Value -> New
            // Value" to match the comparison rows drawn below it.
            val valueHeader = if (summary?.adjustedSummaryCalculation == null) "Value" else "Old Value -> New Value"
            showCollection(listOf("Description", valueHeader, "Reference"), displayControl, onDisplayControlChange)
            Row {
                Column(
                    modifier = Modifier.weight(1f)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        showAdjustableSummary(
                            summary?.adjustableSummaryCalculation,
                            summary?.adjustedSummaryCalculation,
                            displayControl
                        )
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Displays the adjustable summary calculation, compared with the adjusted one when present.
 */
@Composable
private fun showAdjustableSummary(
    adjustable: FinancialSummary.AdjustableSummaryCalculation?,
    adjusted: FinancialSummary.AdjustedSummaryCalculation?,
    displayControl: DisplayControl
) {
    // A null adjustable calculation becomes an empty list; the adjusted entries stay nullable so
    // that null can switch comparison off.
    val adjustableEntries = adjustable?.entries ?: emptyList()
    val adjustedEntries = adjusted?.entries
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // comparisonMode is true only when adjusted entries exist; otherwise the rows show the
        // adjustable values alone.
        sourceComparisonRows(values = adjustableEntries, newValues = adjustedEntries, displayControl = displayControl.copy(comparisonMode = adjustedEntries != null))
    }
}

/**
 * Displays adjustments in read-only mode.
 *
 * Shows a message if no adjustments have been made.
 */
@Composable
private fun showAdjustmentsSection(adjustments: UkPropertyAdjustments?, displayControl: DisplayControl) {
    Text(
        "Adjustments",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // A null adjustments object, whether pending or saved, shows only the message and no rows.
        if (adjustments == null) {
            Text("No adjustments have been made")
        } else {
            // When zero adjustments are declared, only the zeroAdjustments entry is listed, and income and
            // expenses are skipped.
            if (adjustments.isZeroAdjustments()) {
                val zeroEntries = adjustments.entries.filter { it.key.matchesName("zeroAdjustments") }
                sourceComparisonRows(values = zeroEntries, newValues = null, displayControl = displayControl)
            } else {
                // The Income label and its rows are drawn only when an income object is present.
                adjustments.income?.let { income ->
                    SourceLabelRow("Income", displayControl)
                    sourceComparisonRows(values = income.entries, newValues = null, displayControl = displayControl)
                }
                // The two branches split expense entries on the "consolidatedExpenses" key: when
                // hasExpenses() is true only that entry is listed, otherwise every other expense
                // entry is listed and that one is left out.
                if (adjustments.hasExpenses()) {
                    adjustments.expenses?.let { expenses ->
                        Spacer(modifier = Modifier.height(8.dp))
                        SourceLabelRow("Expenses", displayControl)
                        sourceComparisonRows(
                            values = expenses.entries.filter { it.key.matchesName("consolidatedExpenses") },
                            newValues = null,
                            displayControl = displayControl
                        )
                    }
                } else {
                    // Same label and spacing as the other branch, so only the set of entries
                    // listed differs between the two.
                    adjustments.expenses?.let { expenses ->
                        Spacer(modifier = Modifier.height(8.dp))
                        SourceLabelRow("Expenses", displayControl)
                        sourceComparisonRows(
                            values = expenses.entries.filter { !it.key.matchesName("consolidatedExpenses") },
                            newValues = null,
                            displayControl = displayControl
                        )
                    }
                }
            }
        }
    }
}
