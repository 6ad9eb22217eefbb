/*
 * Shows one foreign property quarterly obligation, comparing the existing period submission with a
 * newly loaded one property by property, and prints it as pages.
 * ProcessForeignPropObligationDialog keeps the DisplayControl state and works out hasChanges, then
 * draws FPObligationContent inside the dialog. printPages renders the same content off screen in
 * print mode, and scrollAndSubmit carries out the submit action. The content picks each property's
 * income and expense rows through IncomeSection and ExpensesSection.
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
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

/**
 * fpDetails decides which properties are drawn and in what order. scrollState is shared with the
 * dialog so that submit can scroll it back to the top.
 */
@Composable
fun FPObligationContent(
    ieReturnData: IEReturnProcessData,
    fpPeriodSubmission: ForeignPropertyPeriod?,
    newFPPeriodSubmission: ForeignPropertyPeriod?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: androidx.compose.foundation.ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit
) {
    // Example: a pending submission with an existing but no new submission, for a return that is
    // not open, has hasChanges false, so Load is enabled.
    val isSubmitting = (submissionProgress is SubmissionState.Pending ||
            submissionProgress is SubmissionState.UserWait)
    // Load is offered only while a submission is pending or awaiting the user and nothing new has
    // been loaded yet. An open return always counts as having changes, so Load stays disabled for
    // it.
    val enableLoad = isSubmitting && !hasChanges

    // Print mode adds wide margins on top of the normal padding, except at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(if (displayControl.printMode) Modifier.padding(64.dp, 64.dp, 32.dp, 0.dp) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text("Foreign Property Quarterly Update",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )

        // The third case labels the status Open and gives the button no text.
        val (itemText, buttonText) =
            when {
                // Fulfilled is tested before partial, so a return that reports both shows as
                // Fulfilled.
                ieReturnData.ieReturn.isFulfilled() -> Pair("Fulfilled", "Load Amendments")
                // The status takes the part of formattedPeriod after the first '-'. With no
                // existing submission the text reads "Partial to null".
                ieReturnData.ieReturn.isPartial() -> Pair(
                    "Partial to ${
                        fpPeriodSubmission?.getFormattedPeriod()?.substringAfter('-')
                    }", "Load Updates"
                )

                else -> Pair("Open", "")
            }

        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.padding(16.dp).widthIn(max = 300.dp)) {
                LabelledValue("Period", ieReturnData.ieReturn.period)
                LabelledValue("Due by", ieReturnData.ieReturn.dueBy)
                LabelledValue("Status", itemText)
            }
            // The load button appears only when an existing submission is shown and no new one has
            // been loaded yet. It is left out of printed pages.
            if (fpPeriodSubmission != null && newFPPeriodSubmission == null && !displayControl.printMode) {
                Spacer(Modifier.width(48.dp))

                Button({ onLoad() }, enabled = enableLoad) { Text(buttonText) }
            }
        }

        HorizontalDivider()

        // Without any submission, nothing is drawn below the divider.
        if (fpPeriodSubmission != null || newFPPeriodSubmission != null) {

            // When both submissions are present the view compares them, and the value column's
            // title names the old and new values.
            val displayComparison = (fpPeriodSubmission != null && newFPPeriodSubmission != null)

            val valueTitle = if (displayComparison) "Old Value -> New Value" else "Value"
            // Chip changes go up through onDisplayControlChange. The dialog stores them in its
            // remembered state, both on screen and while printing.
            DataTitleChipButtonsRow(
                listOf("Description", valueTitle, "Reference"),
                displayControl,
                onDisplayControlChange
            )

            // the existing submission is shown first; the new one only serves as comparison against it
            val displayedValuesPeriodSubmission = fpPeriodSubmission ?: newFPPeriodSubmission!!
            // A comparison exists only when both submissions are present. When only the new one
            // exists, it becomes the displayed values and nothing is compared.
            val comparisonPeriodSubmission = if (fpPeriodSubmission == null) null else newFPPeriodSubmission

            Row(
                Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the scrolling column the row's free width. Example of the
                // consolidatedDisplay choice just below: if only the existing submission has
                // consolidated expenses and a new one is present, the value is false, so itemised
                // rows are shown on both sides.
                Column(
                    Modifier.weight(1f)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // In comparison mode, consolidated display follows the new submission's flag.
                    // Otherwise it follows the displayed submission's own flag.
                    val consolidatedDisplay =
                        comparisonPeriodSubmission?.hasConsolidatedExpenses() == true ||
                                (comparisonPeriodSubmission == null && displayedValuesPeriodSubmission.hasConsolidatedExpenses())
                    // Properties are matched by propertyId and listed in fpDetails order. A
                    // property that is in a submission but not in fpDetails is never shown.
                    fpDetails.forEach { fpd ->
                        val fpe =
                            displayedValuesPeriodSubmission.getForeignProperties().find { it.propertyId == fpd.propertyId }
                        // This is null when there is no comparison submission, so only one side of
                        // each row is filled.
                        val newFpe =
                            comparisonPeriodSubmission?.getForeignProperties()?.find { it.propertyId == fpd.propertyId }

                        // A property found in neither submission gets no heading or sections.
                        if (fpe != null || newFpe != null) {
                            Spacer(Modifier.height(16.dp))
                            Text("Property : ${fpd.propertyName} - ${fpd.country}",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleLarge
                            )
                            IncomeSection(fpe, newFpe, displayControl)
                            // Every property uses the same consolidatedDisplay, because it comes
                            // from the submission-level flags and not from this property.
                            ExpensesSection(fpe, newFpe, consolidatedDisplay, displayControl)
                        }
                    }


                    // The result section sits at the end of the scrolling content, so it scrolls
                    // with the properties.
                    if (hasChanges) {
                        ResultSection(submissionProgress)
                    }
                }
            }
            // The scrollbar reads the same scrollState, so it follows the column's position.
            VerticalScrollbar(
                rememberScrollbarAdapter(scrollState),
                Modifier.width(16.dp).fillMaxHeight()
            )
        }
    }
}

/**
 * Draws the income rows of one property. Either element may be null.
 */
@Composable
private fun IncomeSection(
    fpe: ForeignPropertyElement?,
    newFpe: ForeignPropertyElement?,
    displayControl: DisplayControl
) {
    Text("Income",
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary
    )
    // A null element gives a null income, which the Elvis defaults below handle.
    val income = fpe?.income
    val newIncome = newFpe?.income
    Column(Modifier.padding(start = 16.dp)) {
        // When there is no existing income, an empty list is passed. newEntries stays null when
        // there is no comparison element.
        SourceComparisonRows(
            entries = income?.dataStruct?.dataEntries ?: emptyList(),
            newEntries = newIncome?.dataStruct?.dataEntries,
            displayControl = displayControl
        )
    }
}

/**
 * Chooses between the fixed consolidated expense fields and every itemised entry. The choice
 * follows the caller's consolidatedDisplay, not this property's own data.
 */
@Composable
private fun ExpensesSection(
    fpe: ForeignPropertyElement?,
    newFpe: ForeignPropertyElement?,
    consolidatedDisplay: Boolean,
    displayControl: DisplayControl
) {
    Text("Expenses", fontWeight = FontWeight.Normal, style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary)

    Column(Modifier.padding(start = 16.dp)) {

        if (consolidatedDisplay) {
            // Only keys listed in expenseKeys are shown, in that order. Keys missing from a
            // submission are dropped rather than shown as blank.
            val expenses = ForeignPropertyPeriod.EXPENSE_FIELDS.mapNotNull { k -> fpe?.expenses?.getDataEntry(k)}
            // Unlike the itemised branch, newExpenses here is an empty list rather than null when
            // there is no comparison element.
            val newExpenses = ForeignPropertyPeriod.EXPENSE_FIELDS.mapNotNull { k -> newFpe?.expenses?.getDataEntry(k)}
            SourceComparisonRows(
                entries = expenses,
                newEntries = newExpenses,
                displayControl = displayControl
            )
        }
        else {
            // The consolidatedExpenses entry is removed from both sides when itemised expenses are
            // shown.
            val expenses = fpe?.expenses?.dataEntries?: listOf()
            // Only the new side is filtered here. The existing side is filtered where it is passed
            // below.
            val newExpenses = newFpe?.expenses?.dataEntries?.filter {
                !NameMatcher.matchesName(
                    it.key,
                    "consolidatedExpenses"
                )
            }
            SourceComparisonRows(
                entries = expenses.filter { !NameMatcher.matchesName(it.key, "consolidatedExpenses") },
                newEntries = newExpenses,
                displayControl = displayControl
            )
        }
    }
}

/**
 * Holds the dialog-level state and wiring. FPObligationContent remembers nothing itself and draws
 * only what it is given.
 */
@Composable
fun ProcessForeignPropObligationDialog(
    ieReturnData: IEReturnProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    fpPeriodSubmission: ForeignPropertyPeriod?,
    newFPPeriodSubmission: ForeignPropertyPeriod?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onSubmit: (ForeignPropertyPeriod) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps the choices made through the chips across recompositions. The state starts as
    // DisplayControl(false, false).
    val displayControl =  remember {mutableStateOf(DisplayControl(false, false))}
    // Runs on every recomposition and overwrites showingConsolidatedExpenses, so that flag is true
    // exactly when both an existing and a new submission are present, whatever was stored before.
    displayControl.value = displayControl.value.copy(comparisonMode = fpPeriodSubmission !=null && newFPPeriodSubmission !=null)
    // A new submission or an open return means there is something to submit. This gates both the
    // submit button and the result section.
    val hasChanges = (newFPPeriodSubmission != null || ieReturnData.ieReturn.isOpen())
    // Submit is enabled only when the progress is Pending or UserWait and hasChanges holds. For
    // example, with no new submission and a return that is not open, it stays disabled.
    val isPending = (submissionProgress is SubmissionState.Pending ||
            submissionProgress is SubmissionState.UserWait)

    // Shared by the on-screen content, the print renders and scrollAndSubmit.
    val scrollState = rememberScrollState()
    // This scope is tied to the dialog's composition, so a scroll started on submit stops if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // The action bar carries print, submit and back. The submit warning text depends on the agent
    // flag and the test mode.
    showDialog(
        title = "Process Foreign Property Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            HmrcValidation.submitWarningText(isAgent, isTestMode),
            enabled = isPending && hasChanges,
            onPrint = {
                printPages(
                    onPrint,
                    fpDetails,
                    ieReturnData,
                    fpPeriodSubmission,
                    newFPPeriodSubmission,
                    submissionProgress,
                    hasChanges,
                    scrollState,
                    onLoad,
                    displayControl
                )
            },
            onSubmit = {
                scrollAndSubmit(scope, newFPPeriodSubmission, scrollState, onSubmit)
            },
            onBack = onDismiss
        )
    ) {
        // On screen the content is always drawn with isPrinting off. Only printPages renders it
        // with isPrinting on.
        FPObligationContent(
            ieReturnData,
            fpPeriodSubmission, newFPPeriodSubmission,
            fpDetails,
            submissionProgress,
            hasChanges,
            scrollState,
            displayControl.value.copy(printMode = false),
            { dv -> displayControl.value = dv },
            onLoad)
    }
}

// renders the obligation content two properties per page for printing
private fun printPages(
    onPrint: (List<BufferedImage>) -> Unit,
    fpDetails: List<ForeignPropertyDetail>,
    ieReturnData: IEReturnProcessData,
    fpPeriodSubmission: ForeignPropertyPeriod?,
    newFPPeriodSubmission: ForeignPropertyPeriod?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: androidx.compose.foundation.ScrollState,
    onLoad: () -> Unit,
    displayControl: MutableState<DisplayControl>
) {
    // Each image holds at most two properties and repeats the header. For example, 5 properties
    // give 3 images holding 2, 2 and 1 properties. An empty fpDetails sends an empty list to
    // onPrint.
    val pages = fpDetails.chunked(2).map { batch ->
        PrintHelper.renderToImage {
            // Each page gets only its batch of properties but the full submissions, so the header
            // and status repeat on every page and only those properties are drawn. Print mode also
            // hides the Load button.
            FPObligationContent(
                ieReturnData,
                fpPeriodSubmission,
                newFPPeriodSubmission,
                batch,
                submissionProgress,
                hasChanges,
                scrollState,
                displayControl.value.copy(printMode = true),
                { dv -> displayControl.value = dv },
                onLoad
            )
        }
    }
    // The pages are handed over in fpDetails order.
    onPrint(pages)
}

/**
 * Called from the submit action. The animated scroll runs in the scope's coroutine because
 * animateScrollTo suspends.
 */
private fun scrollAndSubmit(
    scope: CoroutineScope,
    newSubmission: ForeignPropertyPeriod?,
    scrollState: androidx.compose.foundation.ScrollState,
    onSubmit: (ForeignPropertyPeriod) -> Unit
) {
    // The scroll runs asynchronously and onSubmit is called straight away, without waiting for it.
    // With no new submission it still scrolls, but nothing is submitted.
    scope.launch { scrollState.animateScrollTo(0) }
    newSubmission?.let { onSubmit(it) }
}
