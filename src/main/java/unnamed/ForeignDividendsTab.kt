/*
 * Renders the foreign dividends tab for one obligation, comparing the dividend values HMRC holds
 * with the values from the user's source data. A header shows the account and obligation details.
 * When a loaded model has no errors, the header also shows a match status and a button that hands
 * control to the caller through onUpdateHMRC. Below the divider the tab shows one of four things:
 * a live-mode notice, a load or fetch error, a progress spinner while the model is null, or a
 * scrollable list of old and new values. The local DisplayControl state is shared with the chip
 * row, which writes changes back through its callback, but comparisonMode is recomputed from the
 * match result on every recomposition.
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
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.rememberScrollState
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

@Composable
fun ForeignDividendsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    foreignDividendsDataModel: ForeignDividendsResult?,
    onUpdateHMRC: () -> Unit
) {
    // Kept across recompositions so that choices made in the chip row, such as print mode, survive
    // redraws.
    var displayControl by remember { mutableStateOf<DisplayControl>(DisplayControl(false, false)) }
    val scrollStateV = rememberScrollState()

    // A null model gives null for both error messages and false for the match flag, so
    // comparisonMode is true while data is still loading.
    val dataErrorMsg = foreignDividendsDataModel?.dataError
    val hmrcErrorMsg = foreignDividendsDataModel?.hmrcError
    val hmrcMatchesData = foreignDividendsDataModel?.matchesSubmission ?: false

    // Runs on every recomposition, so comparisonMode always follows the current match result and
    // overrides any value passed back through onChange.
    displayControl = displayControl.copy(comparisonMode = !hmrcMatchesData)


    // The conditional padding is appended after the base padding, so in print mode both paddings
    // apply together.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(
                when {
                    // Print mode padding is added to the base 16dp, giving 80dp at the start, 80dp
                    // at the top and 48dp at the end.
                    displayControl.printMode -> Modifier.padding(
                        start = 64.dp,
                        top = 64.dp,
                        end = 32.dp
                    )

                    else -> Modifier // No padding applied
                }
            )
    ) {
        Row {
            Text(
                "Foreign Dividends",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName())
        }

        Row(verticalAlignment = Alignment.CenterVertically) {


            // The width cap keeps the four labelled values in a narrow block so the button and
            // status can sit beside them.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 400.dp) // Prevent excessive width
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The button and match status appear only for a loaded model with no errors; while
            // loading, or on either error, the header shows only the obligation details.
            if (dataErrorMsg == null && hmrcErrorMsg == null && foreignDividendsDataModel != null) {

                // Always show button unless in print mode

                val btnText: String
                val matchStatus: String
                // For example, matchesSubmission = true gives the "Refresh" button and the tick
                // status, while false or null gives "Update HMRC Records" and the cross status.
                if (hmrcMatchesData) {
                    btnText = "Refresh"
                    matchStatus = "✅ HMRC records match my source data"
                } else {
                    btnText = "Update HMRC Records"
                    matchStatus = "❌ HMRC records need updating"
                }

                // Print mode hides the button but still shows the match status.
                if (!displayControl.printMode) {
                    Spacer(modifier = Modifier.width(48.dp))
                    // Both button labels call the same callback, so telling a refresh apart from
                    // an update is left to the caller.
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(btnText)
                    }

                }
                Text(matchStatus, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {

            // Row is an inline composable, so each return in this block exits ForeignDividendsTab
            // itself and nothing below the divider is drawn, not even the spinner. The live-mode
            // check comes first, so in live mode no error details are shown either.
            if (AccountManager.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to Foreign Dividends API for 100PcMTD...")
                return
            }

            // A data load error takes precedence, so an HMRC fetch error is shown only when the
            // source data loaded cleanly.
            if (dataErrorMsg != null) {
                Column {
                    TitleMedium("Foreign Dividends data load error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(dataErrorMsg)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Please check your source data")

                }
                return
            } else if (hmrcErrorMsg != null) {
                Column {
                    TitleMedium("Foreign Dividends data HMRC fetch error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(hmrcErrorMsg)
                }
                return
            }

        }

        // Execution reaches this point only when no early return fired; a null model means results
        // are still pending.
        if (foreignDividendsDataModel == null) {
            CircularProgressIndicator()
        } else {

            // The submission time is shown only when HMRC returned one, and it is formatted
            // through DateFormatter.
            val submittedOn = foreignDividendsDataModel.hmrcSubmittedOn
            if (submittedOn != null) {
                Spacer(modifier = Modifier.height(8.dp))

                TitleMedium("Submitted ${DateFormatter.formatDateTime(submittedOn)}")
            }

            // The column header follows the match flag, so a mismatch announces the old-to-new
            // layout used by the comparison rows.
            val dataSourceHdr = when {
                hmrcMatchesData -> "Value"
                else -> "Old Data -> New Data"
            }

            val headerList = listOf("Description", dataSourceHdr, "Reference")
            // The callback stores the chip row's update, but comparisonMode in that update is
            // replaced on the next recomposition by the line that derives it from the match flag.
            DataTitleChipButtonsRow(
                titles = headerList,
                displayControl = displayControl,
                onDisplayControlChange = { updatedControl -> displayControl = updatedControl }
            )


            // Scrollable content area using weight
            Box(
                modifier = Modifier
                    .weight(1f) // Makes the scrollable area fill available space
            ) {

                // The scroll state is hoisted to the top of the function so that the scrollbar
                // below can share it with this column.
                Column(
                    modifier = Modifier
                        .padding(
                            start = 16.dp,
                            top = 0.dp,
                            end = 16.dp,
                            bottom = 2.dp
                        )
                        .verticalScroll(scrollStateV)
                ) {
                    // The empty-model message replaces the whole dividend list and is decided by
                    // the model's own flag rather than by the row counts computed below.
                    val hasData = !foreignDividendsDataModel.hasNoEntries

                    if (!hasData) {
                        Text("No Foreign Dividends have been declared")
                    } else {


                        TitleMedium("Dividends")

                        // Entries submitted by HMRC and from the source data, without the submission date
                        val hmrcRows = foreignDividendsDataModel.hmrcDividends
                            .getOrNull()
                            ?.entries()
                            ?.filterNot { NameMatcher.matchesName(it.key, "submittedOn") }
                            ?: emptySet<Map.Entry<ValueMap, DataValue>>()

                        // getOrNull turns a failed or absent result into null, and the elvis
                        // operator then supplies an empty set, so a missing side shows as having
                        // no entries instead of throwing.
                        val dataRows = foreignDividendsDataModel.dataDividends
                            .getOrNull()
                            ?.entries()
                            ?.filterNot { NameMatcher.matchesName(it.key, "submittedOn") }
                            ?: emptySet<Map.Entry<ValueMap, DataValue>>()

                        Column(
                            modifier = Modifier.padding(start = 16.dp)
                        ) {
                            // HMRC entries are passed as the old values and source-data entries as
                            // the new ones, matching the "Old Data -> New Data" header.
                            SourceComparisonRows(
                                prefix = "",
                                entries = hmrcRows,
                                newEntries = dataRows,
                                displayControl = displayControl
                            )

                        }

                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }


                // Aligned to the end of the weighted Box and driven by the same scroll state, the
                // scrollbar stays in step with the list's position.
                VerticalScrollbar(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(scrollStateV)
                )

            }
        }
    }
}
