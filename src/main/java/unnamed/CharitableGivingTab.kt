/*
 * Renders the charitable giving screen for one account and one final-declaration obligation,
 * comparing values held by HMRC with the user's source data. The caller supplies a
 * CharitableGivingResult, or null while it is still loading, plus a callback that the update
 * button invokes; nothing here fetches or writes data itself. Display state lives in a remembered
 * DisplayControl that the chip-button row can replace, while comparisonMode inside it is forced
 * from the match result on each composition. Below the header and obligation details, exactly one
 * of a live-mode notice, an error message, a progress spinner or the scrollable comparison rows is
 * shown, chosen from the live-mode flag, the model and its two error fields.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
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

/**
 * Draws everything from its parameters and recomposes when they change. onUpdateHMRC can only be
 * reached when the model is loaded with no errors and printMode is off. The same button is
 * labelled Refresh when the data already match.
 */
@Composable
fun CharitableGivingTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    charitableGivingDataModel: CharitableGivingResult?,
    onUpdateHMRC: () -> Unit,

    )
{
    // Kept across recompositions. printMode also adds extra padding around the whole layout.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }
    // One scroll state is shared by the scrollable column and its scrollbar, so the bar tracks the
    // content position.
    val scrollState = rememberScrollState()

    // Both errors are null when the model itself is null, so a loading screen counts as error-free
    // and reaches the spinner branch below.
    val dataError = charitableGivingDataModel?.dataError
    val hmrcError = charitableGivingDataModel?.hmrcError
    // A null model counts as not matching, so while loading comparisonMode starts true and the column title
    // reads "Old Data -> New Data".
    val isDataMatch = charitableGivingDataModel?.isDataMatch ?: false
    // Recomputed on every composition so comparisonMode always follows the latest match result. Any change
    // to it from the chip buttons is overwritten on the next composition. When nothing changed,
    // copy gives an equal value.
    displayControl = displayControl.copy(comparisonMode = !isDataMatch)
    // This is read on every composition. When true it hides the data tables and replaces any error
    // message with the waiting notice, because it is the first branch of the when below.
    val isLiveMode = AccountManager.isLiveMode()

    // ── root layout ───────────────────────────────────────────────
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(if (displayControl.printMode) Modifier.padding(start = 64.dp,top = 64.dp, end = 32.dp) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = "Charitable Giving",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
        }

        // Main info block
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The width is capped at 400dp, so the status area to its right starts at a bounded
            // offset.
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The match status is shown only once a model has loaded without data or HMRC errors;
            // otherwise this row holds just the obligation details.
            if ((dataError == null) && (hmrcError == null) && (charitableGivingDataModel != null)) {
                // Outside print mode both the button and the status text appear; print mode keeps
                // only the text, so the printed page shows the result without a control.
                if (!displayControl.printMode) {
                    Spacer(Modifier.width(48.dp))
                    val (btnText, tipText) = if (isDataMatch) "Refresh" to "✅ HMRC records match my source data"
                    else "Update HMRC Records" to "❌ HMRC records need updating"
                    Button(onClick = { onUpdateHMRC() }) { Text(btnText) }
                    Text(tipText, modifier = Modifier.padding(start = 16.dp))
                } else {
                    // Only the tip text is used here; the button label is discarded.
                    val (_, tipText) = if (isDataMatch) "Refresh" to "✅ HMRC records match my source data"
                    else "Update HMRC Records" to "❌ HMRC records need updating"
                    Text(tipText, modifier = Modifier.padding(start = 16.dp))
                }
            }
        }

        // Separator
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // Errors / Live‑mode warnings
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Branches are tested in order, so live mode masks both errors, and a data error masks
            // an HMRC error when both are set. With none true the row stays empty.
            when {
                isLiveMode -> {
                    TitleLarge("Waiting for HMRC to grant Live access to Charitable Giving API for 100PcMTD...")
                }

                // The message text comes straight from the model and is followed by a prompt to
                // check the source data.
                dataError != null -> {
                    Column(modifier = Modifier) {
                        TitleMedium("Pensions Reliefs data load error :")
                        Spacer(Modifier.height(8.dp))
                        Text(dataError)
                        Spacer(Modifier.height(8.dp))
                        Text("Please check your source data")
                    }
                }

                // Reached only when dataError is null, so an HMRC fetch error is shown alone
                // without the source-data prompt.
                hmrcError != null -> {
                    Column(modifier = Modifier) {
                        TitleMedium("Charitable Giving data HMRC fetch error :")
                        Spacer(Modifier.height(8.dp))
                        Text(hmrcError)
                    }
                }
            }
        }

        // ── data tables ───────────────────────────────────────────
        if (!isLiveMode && dataError == null && hmrcError == null) {
            // Both errors come from the model, so this branch is reached while loading; the
            // spinner stays until the caller passes a result.
            if (charitableGivingDataModel == null) {
                CircularProgressIndicator()
            } else {
                // The heading follows the same match result as comparisonMode: isDataMatch false
                // gives "Old Data -> New Data" with comparisonMode true.
                val valueHeading = if (isDataMatch) "Value" else "Old Data -> New Data"

                // Title row with chip buttons
                DataTitleChipButtonsRow(
                    listOf("Description", valueHeading, "Reference"),
                    displayControl,
                    { displayControl = it },
                )

                // ── scrollable content ──────────────────────────────────────
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The weighted Box around this column takes the remaining height of the root
                    // column, so only this inner column scrolls while the header and info rows
                    // stay fixed.
                    Column(
                        Modifier
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                            .verticalScroll(scrollState)
                    ) {
                        // When hasAnyData is false, a single message replaces the comparison rows.
                        val hasData = charitableGivingDataModel.hasAnyData
                        if (!hasData) {
                            Text("No Charitable Giving have been declared")
                        } else {
                            TitleMedium("Pensions")
                            // Entries whose key NameMatcher matches to submittedOn are removed
                            // before comparison. A null side becomes an empty set, so
                            // SourceComparisonRows always receives two non-null collections.
                            val hmrcMap = charitableGivingDataModel.hmrcCharitableGiving?.entries()?.filterNot { NameMatcher.matchesName(it.key, "submittedOn") } ?: emptySet()
                            val dataMap = charitableGivingDataModel.dataCharitableGiving?.entries()?.filterNot { NameMatcher.matchesName(it.key, "submittedOn") } ?: emptySet()
                            Column(modifier = Modifier.padding(start = 16.dp)) {
                                // HMRC entries are passed first, then source entries, plus
                                // displayControl so its flags, including comparisonMode, shape the
                                // rows.
                                SourceComparisonRows(
                                    "",
                                    hmrcMap,
                                    dataMap,
                                    displayControl

                                )
                            }
                        }
                        // Adds 16dp after the last row inside the scrolled content, so it appears
                        // only at the end of the scroll.
                        Spacer(Modifier.height(16.dp))

                    } // end of scrollable content Column
                    // ── scrollable content scrollbar ───────────────────────────────────────
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                    )
                }
            }
        }
    }
}
