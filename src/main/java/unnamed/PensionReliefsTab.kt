/*
 * Shows one account's pension reliefs for a final-declaration obligation and compares the source
 * data with the data HMRC holds. A remembered DisplayControl is rebuilt on each recomposition,
 * with comparisonMode forced from the model's matchesHmrc flag. That control is passed to the chip
 * row and the comparison rows. A header with the account and obligation details is always drawn.
 * Live mode, a load error or a fetch error each return early with a message. Otherwise a null
 * model shows a spinner and a loaded one shows the scrollable table.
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

/**
 * A null pensionReliefsDataModel means the data has not arrived yet. In that case both error
 * values are null and the tab shows only the header and a progress spinner.
 */
@Composable
fun PensionReliefsTab(activeAccount : ActiveAccount, obligation: FinalDeclarationObligations.Obligation, pensionReliefsDataModel: PensionReliefsDataModel?, onUpdateHMRC : () -> Unit) {

    // The state outlives recompositions so print mode and chip choices persist. DisplayControl
    // supports copy, so it compares by value, and writing back an equal value does not schedule
    // another recomposition.
    var reliefsState by remember { mutableStateOf(DisplayControl(false, false)) }
    var displayControl = reliefsState

    val scrollState = rememberScrollState()
    val loadError = pensionReliefsDataModel?.dataLoadError
    val fetchError = pensionReliefsDataModel?.hmrcFetchError
    // A model that is not loaded yet counts as not matching, so comparisonMode starts out set.
    val matchesHmrc = pensionReliefsDataModel?.matchesHmrc ?: false
    // This runs on every recomposition, so a comparisonMode value set through the chip buttons is always
    // replaced by !matchesHmrc.
    displayControl = displayControl.copy(comparisonMode = !matchesHmrc) // indicate that the HMRC data needs updating
    // Writing state during composition is allowed here because after the first pass the copied
    // value equals the stored one. That equality stops the write from looping.
    reliefsState = displayControl


    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(
                if (displayControl.printMode) {
                    Modifier.padding(64.dp, 64.dp, 32.dp, 0.dp)
                } else {
                    Modifier
                }
            ),
    ) {
        Row() {
            Text("Pension Reliefs", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp)) { LabelledValue("NI#", activeAccount.nino); LabelledValue("Period", obligation.period); LabelledValue("Due by", obligation.dueBy); LabelledValue("Status", obligation.status) }
            // The status line needs a loaded model with neither error, so it never contradicts the
            // error messages drawn further down.
            if (loadError == null && fetchError == null && pensionReliefsDataModel != null) {
                // The destructured pair keeps the button label and the status text consistent with
                // the same matchesHmrc value.
                val (buttonLabel, message) = if (matchesHmrc) Pair(
                    "Refresh",
                    "\u2705 HMRC records match my source data"
                ) else Pair("Update HMRC Records", "\u274c HMRC records need updating")
                // In print mode only the status message is drawn and the button is left out.
                if (!displayControl.printMode) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(buttonLabel)
                    }
                }
                Text(message, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // each of these messages replaces the rest of the tab
            if (AccountManager.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to Pension Reliefs API for 100PcMTD...")
                // This return leaves the whole composable from inside the Column, so no divider
                // content, table or scrollbar follows.
                return
            } else {
                if (loadError != null) {
                    Column { TitleMedium("Pensions Reliefs data load error :") ; Spacer(Modifier.height(8.dp)) ; Text(loadError) ; Spacer(Modifier.height(8.dp))  ; Text("Please check your source data")}
                    return
                } else if (fetchError != null) {
                    Column{TitleMedium("Pension Reliefs data HMRC fetch error :") ; Spacer(Modifier.height(8.dp)) ;Text(fetchError)}
                    return
                }
            }
        }
        if (pensionReliefsDataModel == null)
            CircularProgressIndicator()
        else {
            // The middle heading signals that the Value column shows old and new values side by
            // side once the data no longer match.
            val column2Heading = if (matchesHmrc) "Value" else "Old Data -> New Data"
            val columnHeadings = listOf("Description", column2Heading, "Reference")
            // The chip row replaces the whole DisplayControl. Its comparisonMode is then recomputed on the
            // next recomposition.
            DataTitleChipButtonsRow(columnHeadings, displayControl, onDisplayControlChange = { updatedControl -> reliefsState = updatedControl })

            // The weight hands the Box the Column's leftover height, which bounds the scrolling
            // area and gives the scrollbar a fixed height to fill.
            Box(modifier = Modifier.weight(1f))
            {
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    // The header and the chip row still show when there are no reliefs; only the
                    // table body is replaced.
                    if (!pensionReliefsDataModel.hasReliefs)
                        Text("No Pension Reliefs have been declared")
                    else {
                        TitleMedium("Pensions")
                        // Entries whose key NameMatcher matches against submittedOn are dropped
                        // from both sides, so they never appear as differences. A missing map
                        // becomes an empty collection rather than null.
                        val sourcePensions =
                            pensionReliefsDataModel.sourceData?.entries
                                ?.filter {
                                    !NameMatcher.matchesName(it.key, "submittedOn")
                                }
                                ?: emptySet()
                        val hmrcPensions =
                            pensionReliefsDataModel.hmrcData?.entries
                                ?.filter {
                                    !NameMatcher.matchesName(it.key, "submittedOn")
                                }
                                ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // The HMRC entries go first and the source entries second, and the
                            // empty first argument gives the rows no label prefix.
                            SourceComparisonRows("", hmrcPensions, sourcePensions, displayControl)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar reads the same scrollState as the Column, so its thumb follows the
                // Column's scroll offset.
                VerticalScrollbar(
                    rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }

}
