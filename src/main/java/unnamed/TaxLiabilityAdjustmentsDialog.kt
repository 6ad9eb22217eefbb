package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.TaxLiabilityConsolidation.TaxLiabilityAdjustments as TLA

/**
 * Shows the adjustments screen inside a dialog and wires its Print, Submit and Back actions. The
 * same AdjustmentsContent is composed twice: once on screen in the dialog body, and once more in
 * print mode when Print is pressed. The content shows tla, the declared adjustments, and newTla,
 * the proposed ones, side by side.
 */
@Composable
fun AdjustmentsDialog(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    isAgent: Boolean,
    tla: TLA?,
    newTla: TLA?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (TLA) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the dialog's display flags, starting with both constructor arguments false. Chip
    // changes in the content write back here through onDisplayControlChange, so they survive
    // recomposition of the content.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }
    val hasNewTla = newTla != null
    // Only Pending and Failure count as idle. Any other SubmissionState disables the submit action
    // here and the Load button in the content.
    val notBusy = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.Failure
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Computed with isDeclaration = false and passed as the first argument to ActionButton.
    val warningText = HmrcValidation.submitWarningText(
        isAgent = isAgent,
        isTestData = isTestMode,
        isDeclaration = false
    )
    // The submit action is enabled only while idle and a new TLA exists. So with newTla null, or
    // while a submission is under way, the action passes enabled = false.
    showDialog(
        title = "Tax Liability Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText,
            enabled = notBusy && hasNewTla,
            onPrint = {
                // Renders the content once more in print mode and hands the image over
                onPrint(listOf(PrintHelper.renderToImage {
                    // The print copy shares scrollState with the screen copy. Its displayControl
                    // is copied with printMode = true, which hides the Load and Delete buttons and
                    // adds page margins. The other flags keep their current screen values.
                    AdjustmentsContent(
                        activeAccount = activeAccount,
                        tla = tla,
                        newTla = newTla,
                        submissionProgress = submissionProgress,
                        hasChanges = hasNewTla,
                        scrollState = scrollState,
                        displayControl = displayControl.copy(printMode = true),
                        onDisplayControlChange = { displayControl = it },
                        onLoad = onLoad,
                        onDelete = onDelete
                    )
                }))
            },
            onSubmit = { scrollAndSubmit(scope, newTla, scrollState, onSubmit) },
            onBack = onDismiss
        )
    ) {
        // hasChanges is just newTla != null, so the result section appears only when there is
        // something to submit.
        AdjustmentsContent(
            activeAccount = activeAccount,
            tla = tla,
            newTla = newTla,
            submissionProgress = submissionProgress,
            hasChanges = hasNewTla,
            scrollState = scrollState,
            displayControl = displayControl,
            onDisplayControlChange = { displayControl = it },
            onLoad = onLoad,
            onDelete = onDelete
        )
    }
}

/**
 * Renders a header (account name, NI number, declaration status, and Load and Delete buttons),
 * then a table of adjustments with a scrollbar. With no declared and no new adjustments, only the
 * header and divider are drawn.
 */
@Composable
fun AdjustmentsContent(
    activeAccount: ActiveAccount,
    tla: TLA?,
    newTla: TLA?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit
) {
    val notBusy = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.Failure
    // Follows notBusy: disabled while a submission runs, and enabled again once it ends. After
    // Load is clicked it stays disabled until the submission progress changes.
    var loadEnabled by remember(notBusy) { mutableStateOf(notBusy) }
    Column(
        Modifier.fillMaxSize().padding(16.dp).then(
            // Extra margins when rendering for print
            if (displayControl.printMode) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row {
            Text(
                "Tax Liability Adjustments",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                // tla?.submittedOn is null both when tla is null and when it has no submission
                // date, so both cases show "None declared".
                LabelledValue(
                    "Status",
                    if (tla?.submittedOn.isNullOrEmpty()) "None declared" else "Submitted ${tla?.submittedOnOrUndeclared}"
                )
            }
            // Load and Delete are offered only for an existing declaration and never on the
            // printed image.
            if (tla != null && !displayControl.printMode) {
                Spacer(Modifier.width(48.dp))
                Button(
                    onClick = {
                        loadEnabled = false
                        onLoad()
                    },
                    enabled = loadEnabled
                ) { Text("Load") }
                // Delete is hidden while a new TLA exists. Its confirmDelete flag is remembered
                // inside this branch, so it is discarded if the branch leaves composition, for
                // example once newTla becomes non-null.
                if (newTla == null) {
                    var confirmDelete by remember { mutableStateOf(false) }
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { confirmDelete = true }) { Text("Delete") }
                    if (confirmDelete) {
                        AlertDialog(
                            onDismissRequest = { confirmDelete = false },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        confirmDelete = false
                                        onDelete()
                                    }
                                ) { Text("Delete") }
                            },
                            dismissButton = {
                                Button(onClick = { confirmDelete = false }) { Text("Cancel") }
                            },
                            title = { Text("Delete Tax Liability Adjustments") },
                            text = { Text("Delete the declared tax liability adjustments?") }
                        )
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 16.dp))
        // Nothing declared and nothing new: only the header is shown
        if (tla == null && newTla == null) {
            // Column's content lambda is inlined, so this return leaves AdjustmentsContent itself.
            // That skips the table, the scroll area and the result section.
            return
        }
        // The arrow heading is used only when both versions exist, matching the comparison mode
        // set in AdjustmentsSection.
        val valueHeading = if (tla != null && newTla != null) "Old Value -> New Value" else "Value"
        DataTitleChipButtonsRow(listOf("Description", valueHeading, "Reference"), displayControl, onDisplayControlChange)
        // The !! cannot fail here, because the early return above ruled out both being null. For
        // example, with tla = T and newTla = N, T is shown and N is proposed. With tla null and
        // newTla = N, N is shown alone and proposedTla is null, so no comparison is drawn.
        val shownTla = tla ?: newTla!!
        val proposedTla = if (tla == null) null else newTla
        Row {
            Column(
                Modifier.weight(1.0f)
                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Both sections sit in one scrolling column, so scrollAndSubmit's scroll to
                // maxValue reaches the result section placed after the adjustments.
                AdjustmentsSection(shownTla, proposedTla, displayControl)
                if (hasChanges) {
                    ResultSection(submissionProgress)
                }
            }
            // The scrollbar adapter uses the same scrollState as the column, so programmatic
            // scrolls move the thumb too.
            VerticalScrollbar(
                rememberScrollbarAdapter(scrollState),
                Modifier.width(16.dp).fillMaxHeight()
            )
        }
    }
}

/**
 * Lists the carry-back-losses-decrease entries of tla. When newTla is given, its entries are
 * passed as well and comparison mode is switched on; otherwise newEntries is null and comparison
 * is off.
 */
@Composable
private fun AdjustmentsSection(
    tla: TLA?,
    newTla: TLA?,
    displayControl: DisplayControl
) {
    Text(
        "Carry Back Losses Decrease",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
    Column(Modifier.padding(start = 16.dp)) {
        // A null tla yields an empty list of old entries rather than null, while newEntries stays
        // null when newTla is null.
        SourceComparisonRows(
            entries = tla?.carryBackLossesDecrease()?.entries() ?: emptyList(),
            newEntries = newTla?.carryBackLossesDecrease()?.entries(),
            displayControl = displayControl.copy(comparisonMode = newTla != null)
        )
    }
}

/**
 * Used as the dialog's submit action, which the dialog passes enabled = false whenever there is no
 * new TLA.
 */
private fun scrollAndSubmit(
    scope: CoroutineScope,
    newTla: TLA?,
    scrollState: ScrollState,
    onSubmit: (TLA) -> Unit
) {
    // The scroll runs in its own coroutine and is not awaited, so onSubmit runs at once. It brings
    // SubmissionProgress at the bottom into view. With no new TLA, it only scrolls.
    scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
    if (newTla != null) {
        onSubmit(newTla)
    }
}
