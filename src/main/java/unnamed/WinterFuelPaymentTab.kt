/*
 * Shows one account's Winter Fuel Payment charges for a single obligation and compares the charges
 * held by HMRC with the account's source data. Each recomposition reads the data error, the HMRC
 * error and the match flag from the optional comparison model, then draws a header with the
 * account and obligation details and a status label. After the divider, the first case that
 * applies wins and ends the composable through an early return: the live-mode waiting message,
 * then the data error, then the HMRC fetch error. Otherwise it draws the scrollable comparison
 * report, or a progress indicator while the model is null. A remembered DisplayControl holds the
 * display flags, and the chip row replaces it with a changed copy.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * A null model is accepted and means nothing has loaded yet, so every read of it uses a safe call.
 */
@Composable
fun WinterFuelPaymentTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    winterFuelPaymentDataModel: WinterFuelComparison?,
    onUpdateHMRC: () -> Unit
) {

    /* Control what is displayed on the data window */
    var displayControl: DisplayControl by remember {
        // Starts neither collapsed nor expanded.
        mutableStateOf(
            DisplayControl(
                false,
                false
            )
        )
    }

    // This state is shared by the scrolling column and the VerticalScrollbar, so the bar follows
    // the report's position.
    val scrollState = rememberScrollState()
    // When the model is null, both errors are null here, which lets the error branches below skip
    // and the progress indicator show.
    val error = winterFuelPaymentDataModel?.getDataError()
    val hmrcError = winterFuelPaymentDataModel?.getHmrcError()
    val matching = winterFuelPaymentDataModel?.isMatching() ?: false
    // Recomputed on every recomposition so it follows the latest model; a null model counts as not
    // matching, so differences are shown.
    displayControl = displayControl.copy(comparisonMode = !matching)

    // Extra padding when the view is expanded
    val modifier = if (displayControl.printMode)
        // Added after the base padding via then, so when expanded the start inset is 16 + 64 =
        // 80dp and the top is 16 + 64 = 80dp.
        Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
    else
        Modifier

    // The base padding comes first and the expanded-view padding is chained after it, so the two
    // insets add up.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(modifier)
    ) {
        Row {
            Text("Winter Fuel Payment Charges",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(48.dp))
            // The account's display name sits 48dp to the right of the fixed title.
            TitleLarge(activeAccount.displayName)
        }
        // The obligation details and the status or button share one row and are centred
        // vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp)) {
                // The details column is capped at 400dp wide, so long values cannot push the
                // status label off the row.
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)

            }
            // Update HMRC button
            if (error == null && hmrcError == null && winterFuelPaymentDataModel != null) {
                // Only reached with a loaded model and no error of either kind, so the button is
                // never offered while an error is pending.
                val (buttonText, label) = when {
                    // A matching model gets a Refresh button. Any other loaded state offers an
                    // update.
                    matching -> {
                        Pair("Refresh", "✅ HMRC records match my source data")
                    }

                    else -> {
                        Pair("Update HMRC Records", "❌ HMRC records need updating")
                    }
                }
                // In expanded view the button is hidden but the status label still shows.
                if (!displayControl.printMode) {
                    Spacer(Modifier.width(48.dp))
                    // Both button texts call the same callback. What happens next is decided by
                    // the caller.
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(buttonText)
                    }
                }
                Text(label, modifier = Modifier.padding(start = 16.dp))
            }
        }
        // The divider is drawn before the checks below, so it stays visible even when an early
        // return cuts off the report.
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {

            // Check if waiting HMRC live status
            if (AccountManager.isLiveMode()) {
                // This message is checked before both errors, so in live mode neither error is
                // shown.
                TitleLarge("Waiting for HMRC to grant Live access to Charges API for 100PcMTD...")
                // Row is inline, so this return leaves the whole composable: the data report,
                // scrollbar and progress indicator are not drawn.
                return
            }

            // The source-data error is shown here, together with a prompt to check that data.
            if (error != null) {
                Column {
                    TitleMedium("Winter Fuel Payment data load error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    // Error massages for the Data
                    Text(error)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Please check your source data")
                }
                // Leaves the composable, as above. The data error is checked before the HMRC
                // error, so only the data error shows when both are set.
                return
            }

            // The HMRC fetch error is shown without the source-data prompt, because it comes from
            // the fetch and not from the data.
            if (hmrcError != null) {
                Column {
                    TitleMedium("Winter Fuel Payment data HMRC fetch error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    // Error massages for the Data
                    Text(hmrcError)
                }
                return
            }
        }
        /* MAINSCREEN - DATA Differences REPORT */
        if (winterFuelPaymentDataModel != null) {
            // The middle column title changes with matching, so it stays in step with the
            // comparisonMode flag set above.
            val titles = listOf("Description", (if (matching) "Value" else "Old Data -> New Data"), "Reference")
            // The chip row hands back a changed DisplayControl, which replaces the state and
            // triggers recomposition.
            DataTitleChipButtonsRow(titles, displayControl, { displayControl = it })
            /* Main box with column fills screen */
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { // This will make the content alignment start at the top
                // The bottom padding is only 2dp, and the 16dp spacer at the end of the column
                // gives the report its bottom gap.
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    // No data message
                    if (!winterFuelPaymentDataModel.hasAnySuccess()) {
                        // When no result succeeded, only this message is drawn and no comparison
                        // rows are built.
                        Text("No Winter Fuel Payment Charges have been declared")
                    } else {
                        // The HMRC result supplies both the comparison entries and the submittedOn
                        // and source values shown in the metadata rows.
                        val hmrcData = winterFuelPaymentDataModel.getHmrcResult()
                        // These fields are shown separately as HMRC-only rows, so they are removed
                        // from both sides to keep them out of the comparison.
                        val exclusion = listOf("submittedOn", "source")
                        // A null result becomes an empty set, so the comparison still runs with
                        // one side empty.
                        val hmrcAllEntries: Collection<Map.Entry<ValueMap, DataValue>> =
                            hmrcData?.entries?.filterNot { (key, value) ->
                                exclusion.any { NameMatcher.matchesName(key, it) }
                            } ?: emptySet()

                        // The source side is filtered with the same exclusion list, so both sides
                        // offer the comparison the same kinds of keys.
                        val sourceData = winterFuelPaymentDataModel.getDataResult()
                        val dataAllEntries: Collection<Map.Entry<ValueMap, DataValue>> =
                            sourceData?.entries?.filterNot { (key, value) ->
                                exclusion.any { NameMatcher.matchesName(key, it) }
                            } ?: emptySet()

                        // The section title stays visible in the collapsed view. Only the metadata
                        // rows beneath it are hidden.
                        TitleMedium("Winter Fuel Payment Charges")
                        Column(modifier = Modifier.padding(start = 16.dp)) {

                            // Collapsing hides only the HMRC metadata rows; the comparison rows
                            // below are always drawn.
                            if (!displayControl.compact) {
                                // Common field grabbers
                                val submittedOn = hmrcData?.submittedOn
                                // The row is drawn only when HMRC supplied a submission time, and
                                // the time is formatted by DateFormatter.
                                if (submittedOn != null) {
                                    SourceValueRow(
                                        "Submitted On",
                                        DateFormatter.formatDateTime(submittedOn),
                                        "HMRC",
                                        displayControl
                                    )
                                }
                                val source = hmrcData?.source
                                // Like Submitted On, this row is skipped when HMRC gave no source
                                // value.
                                if (source != null) {
                                    SourceValueRow(
                                        "Source",
                                        source,
                                        "HMRC",
                                        displayControl
                                    )
                                }
                            }

                            // Receives the filtered HMRC side first, then the source side, with an
                            // empty first argument and the current display flags.
                            SourceComparisonRows("", hmrcAllEntries, dataAllEntries, displayControl)
                        }
                    }
                    // Keeps a gap below the last row inside the scrolled content.
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar is placed at the end edge of the weighted Box, on top of the
                // column, and uses the same scroll state.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        } else {
            // Shown while no model has been supplied; the live-mode check above can still replace
            // it with the waiting message.
            CircularProgressIndicator()
        }
    }
}
