/*
 * Shows a stored losses and claims declaration for one business and tax year, lets the user load
 * amendments or delete it, and submits or prints the result. The dialog function owns the display
 * options state, the scroll position and the coroutine scope, and passes them to a shared content
 * composable. That composable renders both the live dialog and a compact copy for printing. The
 * content builds a header, then hands claims and losses to two section composables that list
 * entries through a shared comparison-row renderer. Comparison applies only when both a stored and
 * a new declaration exist. Every change to the data goes back to the caller through callbacks.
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
import uk.co.norviria.pcitsabridge.data.BusinessSummary

/**
 * Dialog for viewing a stored losses and claims declaration, comparing it with new amendments, and
 * submitting, printing, loading or deleting it.
 */
@Composable
fun ProcessLossClaimDialog(
    businessSummary: BusinessSummary,
    taxYear: String,
    isTestMode: Boolean,
    isAgent: Boolean,
    lossAndClaim: LossesAndClaims?,
    newLossAndClaim: LossesAndClaims?,
    submissionProgress: SubmissionState,
    onPrint: (images: List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (newLossesAndClaims: LossesAndClaims) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the display options across recompositions, starting with both flags false. It is
    // written both from here and by the column header controls through onDisplayControlChange.
    var displayControl =  remember { mutableStateOf( DisplayControl(false, false))}

    // Recomputed on every recomposition from the inputs, so comparison mode follows whether both
    // versions are present. The copy keeps whatever isCompact value is already held.
    displayControl.value = displayControl.value.copy(comparisonMode = lossAndClaim != null && newLossAndClaim != null)

    // A new declaration is what submission sends, so its presence gates the Submit button. It is
    // also passed on as hasChanges to decide whether the result section shows.
    val hasNew = newLossAndClaim !=null

    // Submitting needs a submission that is pending or waiting on the user, and a new declaration
    // to send.
    val submitEnabled =
        (submissionProgress is SubmissionState.Pending
                || submissionProgress is SubmissionState.UserWait) && hasNew

    // Scrolling to the end is a suspend call, so Submit launches it in this scope, which is tied
    // to the dialog's composition.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The warning shown beside the action buttons depends on whether the user is an agent and
    // whether test mode is on.
    val submitWarningText = HmrcValidation.submitWarningText(isAgent, isTestMode)

    // The title, size, dismiss handler and action buttons are handed to the shared dialog helper,
    // and the trailing lambda supplies the body. Back and dismiss both close without asking.
    AppDialog.showDialog(
        "Process Losses and Claims",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            submitWarningText,
            enabled = submitEnabled,
            onPrint = {
                onPrint(
                    listOf(
                        PrintHelper.renderToImage {
                            // Print renders the same content off screen with compact set. This
                            // hides the Load and Delete buttons and adds page margins, and the
                            // current comparison mode is kept. It reuses the live scroll state and
                            // yields a single image.
                            LossesAndClaimsContent(
                                businessSummary,
                                taxYear,
                                lossAndClaim,
                                newLossAndClaim,
                                submissionProgress,
                                hasNew,
                                scrollState,
                                displayControl.value.copy(compact = true),
                                onDisplayControlChange = {displayControl.value = it},
                                onLoad = onLoad,
                                onDelete = onDelete
                            )
                        }
                    )
                )
            },
            onSubmit = {
                coroutineScope.launch { scrollState.animateScrollTo(scrollState.maxValue) }

                if (newLossAndClaim !=null)
                    onSubmit(newLossAndClaim)
            },
            onBack = onDismiss
        ),
    )
    {
        // The live body gets the current display options unchanged, so header controls can toggle
        // them through the change callback.
        LossesAndClaimsContent(
            businessSummary,
            taxYear,
            lossAndClaim,
            newLossAndClaim,
            submissionProgress,
            hasNew,
            scrollState,
            displayControl.value,
            onDisplayControlChange = {displayControl.value = it},
            onLoad = onLoad,
            onDelete = onDelete
        )
    }
}


/**
 * Shared by the dialog and the print rendering. It shows the header, then claims and losses for
 * whichever declarations exist, plus the submission result.
 */
@Composable
fun LossesAndClaimsContent(
     businessSummary: BusinessSummary,
     taxYear: String,
    lossesAndClaims: LossesAndClaims?,
    newLossAndClaim: LossesAndClaims?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit
) {

    // A pending or user-wait state counts as still submitting, and only this value seeds whether
    // loading starts enabled.
    val isSubmitting = submissionProgress  is SubmissionState.Pending
                || submissionProgress   is SubmissionState.UserWait


    // Remembered once from the first submission state, so later changes to submissionProgress
    // don't re-enable it. After one click, loading stays disabled for the life of this
    // composition.
    val enableLoad = remember { mutableStateOf(isSubmitting)  }


    // In compact mode, extra start, top and end padding is added on top of the normal 16dp, giving
    // printed pages a margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.compact) Modifier.padding(
                    start = 64.dp,
                    top = 64.dp,
                    end = 32.dp,
                    bottom = 0.dp
                ) else Modifier
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // An unrecognised business type is shown in the title instead of failing.
        val title =
             when(businessSummary.typeOfBusiness){
                        "uk-property" -> "UK Property Losses and Claims"
                        "self-employment" -> "Self-Employment Losses and Claims"
                        "foreign-property" -> "Foreign Property Losses and Claims"
                        else -> { "Unknown business type ${businessSummary.typeOfBusiness}"}
             }


        // The title is derived from the business type only, so it reads the same whether or not a
        // declaration exists.
        Text(title,  style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)

        // The tax details column sits to the left of the action buttons, and both are centred
        // vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {



            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 300.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                // The tax year is shown as given, and the due year below is worked out from its
                // first four characters.
                showLabeledText("Tax Year", taxYear)

                // The first four characters are read as the starting year, so "2023-24" gives 2023
                // and a due date of 31st Jan 2025. A year that won't parse falls back to -2, which
                // shows as year 0.
                val taxYearInt = taxYear.take(4).toIntOrNull() ?: -2

                showLabeledText("Due by", "31st Jan ${taxYearInt+2}")
                // The status reflects only the stored declaration, so loading new amendments alone
                // still shows Undeclared.
                showLabeledText("Status", if (lossesAndClaims == null) "Undeclared" else "Declared")

            }

            // Load and Delete apply only to an existing stored declaration, and are left out of
            // compact (printed) output.
            if (lossesAndClaims!= null)
                if (!displayControl.compact ) {

                    Spacer(Modifier.width(48.dp))


                    // Load starts with enableLoad as it was first remembered. It is off if the
                    // first render came while not submitting.
                    Button(
                        {
                            // Disabled before loading so a second click can't start another load.
                            enableLoad.value = false
                            onLoad()
                        },
                        enabled = enableLoad.value,
                    ) {
                        Text("Load Amendments")
                    }


                    // Delete is offered only for a stored declaration with no new amendments
                    // loaded.
                    if (newLossAndClaim  == null) {

                        // This state is remembered inside the branch, so it resets to closed when
                        // the branch leaves composition, for example once amendments are loaded.
                        val openDeleteDialog = remember { mutableStateOf(false) }


                        Spacer(Modifier.width(48.dp))

                        Button(
                            { openDeleteDialog.value = true },
                            content = { Text("Delete") },
                        )

                        if (openDeleteDialog.value) {
                            // Deletion needs this second confirmation because the stored
                            // declaration can't be restored from the app.
                            AlertDialog(
                                onDismissRequest = { openDeleteDialog.value = false },
                                confirmButton = {
                                    Button(
                                        {
                                            openDeleteDialog.value = false
                                            // Closes the confirmation before deleting, so it
                                            // doesn't reappear while the delete runs.
                                            onDelete()
                                        }
                                    ) {
                                        Text("Yes - Delete")
                                    }
                                },
                                dismissButton = {
                                    Button(
                                        { openDeleteDialog.value = false }
                                    )
                                    {
                                        Text("Cancel")
                                    }
                                },

                                title = { Text("Confirm Deletion of Losses and Claims") },
                                text = {
                                    Text(
                                        "Are you certain that you wish to delete this Loss and Claim declaration?  You will not be able to restore it from this application."
                                    )
                                },
                            )
                        }
                    }
                }
        }
         // The divider separates the header from the entry table and is drawn even when the early
         // return below skips the table.
         HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp, horizontal = 0.dp))

        // With neither a stored nor a new declaration there are no entries to list, so only the
        // header is shown.
        if (lossesAndClaims == null && newLossAndClaim == null) return@Column

        // The middle column header tracks comparison. With both declarations present it reads "Old
        // Value -> New Value", otherwise just "Value".
        DataTitleChipButtonsRow(
            titles = listOf("Description", if (lossesAndClaims != null && newLossAndClaim != null) "Old Value -> New Value" else "Value", "Reference"),
            displayControl = displayControl,
            onDisplayControlChange = onDisplayControlChange,
        )

        // This is non-null because of the early return above. With no stored declaration, the new
        // one is shown as the only value set, not as a change.
        val effectiveLossesAndClaims = lossesAndClaims ?: newLossAndClaim!!
        // This is null whenever there is no stored declaration, so the sections compare only when
        // both old and new exist.
        val effectiveNewLossAndClaim = lossesAndClaims?.let{newLossAndClaim}

          // The scrolling entry list and its scrollbar share one scroll state, which is also the
          // state Submit scrolls to the end.
          Row(verticalAlignment = Alignment.Top)
          {

              // A weight of one lets the list take all the width the fixed 16dp scrollbar leaves,
              // and only this column scrolls.
              Column(
                  modifier = Modifier
                      .weight(1f)
                      .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                      .verticalScroll(scrollState),
                  verticalArrangement = Arrangement.spacedBy(16.dp),
                  horizontalAlignment = Alignment.Start
              ) {


                  // The claims are listed before the losses, both from the effective pair chosen
                  // above.
                  ClaimsSection(
                      lossesAndClaims = effectiveLossesAndClaims,
                      newLossesAndClaims = effectiveNewLossAndClaim,
                      displayControl
                  )
                  LossesSection(
                      lossesAndClaims = effectiveLossesAndClaims,
                      newLossesAndClaims = effectiveNewLossAndClaim,
                      displayControl
                  )


                  // The result is hidden only while waiting on the user with nothing new to
                  // submit.
                  if (hasChanges || submissionProgress !is SubmissionState.UserWait) {
                      // The result section comes last in the scrolling column, which is why Submit
                      // scrolls to the maximum position to reveal it.
                      ResultSection(submissionProgress)
                  }
            }

              // The scrollbar fills the row's height and follows the list's scroll state.
              VerticalScrollbar(
                  rememberScrollbarAdapter(scrollState),
                  modifier = Modifier
                      .width(16.dp)
                      .fillMaxHeight()
              )
          }
    }
}

/**
 * Lists claim entries, comparing them against the new declaration when one is given.
 */
@Composable
private fun ClaimsSection(
    lossesAndClaims: LossesAndClaims,
    newLossesAndClaims: LossesAndClaims?,
    displayControl: DisplayControl
) {


    // The heading is drawn outside the indented column, so the entries sit 16dp to its right.
    Text("Claims", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)

    // The entries are indented under the heading and stacked from the top.
    Column(
        modifier = Modifier.padding(start = 16.dp),

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start

        ) {

        // Missing old claims show as an empty list. A null new list means no comparison column.
        SourceComparisonRows(
            entries = lossesAndClaims.claims?.dataEntries ?: emptyList(),
            newEntries = newLossesAndClaims?.claims?.dataEntries,
            displayControl = displayControl
        )

    }
}

/**
 * Lists loss entries, comparing them against the new declaration when one is given.
 */
@Composable
private fun LossesSection(
    lossesAndClaims: LossesAndClaims,
    newLossesAndClaims: LossesAndClaims?,
    displayControl: DisplayControl
) {
    // The losses mirror the claims layout: a heading, then the indented entry rows.
    Text("Losses", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)

    Column(
        modifier = Modifier.padding(start = 16.dp),

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start

    ) {

        // Missing stored losses become an empty list, while a null new list leaves the rows
        // without a comparison column.
        SourceComparisonRows(
            entries = lossesAndClaims.losses?.dataEntries ?: emptyList(),
            newEntries = newLossesAndClaims?.losses?.dataEntries,
            displayControl = displayControl
        )

    }
}
