/*
 * Renders a Compose tab that shows the High Income Child Benefit charge status for one account and
 * obligation, comparing HMRC records with the user's source data. The single composable works out
 * from the result model whether the two sides agree, then shows header details and a button plus a
 * status line. After that it either stops early in live mode or on an error, shows a spinner while
 * the model is null, or renders a scrolling comparison table. Print and comparison flags are kept
 * in remembered state, handed to the chip row that can replace them, and read by the comparison
 * rows.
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

@Composable
fun HighIncomeChildBenefitTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    highIncomeChildBenefitDataModel: HighIncomeChildBenefitResult?,
    onUpdateHMRC: () -> Unit
) {
    // Remembered across recompositions, so a DisplayControl set through the chip row survives
    // redraws; both flags start false.
    var state by remember { mutableStateOf(DisplayControl(false, false)) }
    val scrollState = rememberScrollState()

    val dataError = highIncomeChildBenefitDataModel?.dataError
    val hmrcError = highIncomeChildBenefitDataModel?.hmrcError

    // A null model, which means it is still loading, counts as not in sync, so comparison mode
    // stays on until a result arrives.
    val hmrcIsSynced =
        if (highIncomeChildBenefitDataModel == null) {
            false
        } else {
            highIncomeChildBenefitDataModel.isConsistent()
        }
    // Recomputed on every composition, so comparisonMode always follows the current model and
    // overrides any value the chip callback wrote into state.
    state = state.copy(comparisonMode = !hmrcIsSynced)

    var modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp)
    // Padding modifiers stack, so print mode gives a total inset of 80dp at start, 80dp at top and
    // 48dp at end.
    if (state.printMode) modifier = modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)

    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "High Income Child Benefit Charges",
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The button and status text appear only once a model has loaded with neither error
            // set; otherwise this row holds just the account details.
            if (dataError == null && hmrcError == null && highIncomeChildBenefitDataModel != null) {
                val (buttonLabel, report) =
                    if (hmrcIsSynced) {
                        "Refresh" to "✅ HMRC records match my source data"
                    } else {
                        "Update HMRC Records" to "❌ HMRC records need updating"
                    }
                // Print mode hides the button but keeps the status text, so a printed page still
                // shows whether the records match.
                if (!state.printMode) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) { Text(buttonLabel) }
                }
                Text(report, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // Each of these states ends the whole tab early, so no data table is shown below them
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Row and Column are inline, so each return here leaves HighIncomeChildBenefitTab
            // itself. Live mode is checked first and wins even when an error is also present.
            if (AccountManager.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to Charges API for 100PcMTD...")
                return
            } else if (dataError != null) {
                Column {
                    TitleMedium("High Income Child Benefit data load error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(dataError)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Please check your source data")
                    // Everything emitted before the return is still shown, so the error text and
                    // hint stay on screen.
                    return
                }
            } else if (hmrcError != null) {
                Column {
                    TitleMedium("High Income Child Benefit data HMRC fetch error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(hmrcError)
                    return
                }
            }
        }
        // Both errors are read from the model, so a null model can only reach this point with no
        // error and shows a spinner instead.
        if (highIncomeChildBenefitDataModel == null) {
            CircularProgressIndicator()
        } else {
            val column1 = "Description"
            // The middle header switches to an old-to-new label whenever the two sides differ,
            // matching the comparison mode set above.
            val column2 = (if (hmrcIsSynced) "Value" else "Old Data -> New Data")
            val column3 = "Reference"

            // The callback replaces the whole DisplayControl, so a print-mode change made in the
            // chip row takes effect on the next composition.
            DataTitleChipButtonsRow(listOf(column1, column2, column3), state, { state = it })

            // weight(1f) gives this box the height left under the header, so the scroll area and
            // scrollbar fill the rest of the tab.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier =
                        Modifier
                            .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                            .verticalScroll(scrollState)
                ) {
                    if (!highIncomeChildBenefitDataModel.hasEligibleData()) Text("No High Income Child Benefit Charges have been declared")
                    else {
                        TitleMedium("High Income Child Benefit Charges")
                        // Entries whose key matches submittedOn are removed from both sides before
                        // they are compared. A missing record or entry list becomes an empty
                        // collection.
                        val hmrcData =
                            highIncomeChildBenefitDataModel.hmrcHighIncomeChildBenefit?.dataEntries
                                ?.filter { !NameMatcher.matchesName(it.key, "submittedOn") }
                                ?: setOf()
                        val sourceData =
                            highIncomeChildBenefitDataModel.dataHighIncomeChildBenefit?.dataEntries
                                ?.filter { !NameMatcher.matchesName(it.key, "submittedOn") }
                                ?: setOf()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            SourceComparisonRows("", hmrcData, sourceData, state)
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // The scrollbar shares scrollState with the column above, so it tracks and drives
                // that column's scroll position along the right edge.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
