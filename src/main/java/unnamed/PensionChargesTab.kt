/*
 * Renders a Compose tab that compares the pension charges HMRC holds with the user's declared
 * source data, for one account and one obligation. The model supplies a load error, a fetch error
 * and a match flag. These decide the button label, the status line, the column heading and which
 * error panel appears. The composable returns early in live mode or when either error is present,
 * so nothing below that point is drawn. A remembered DisplayControl is shared with the chip row
 * and the comparison rows, and its printMode adds padding and hides the button.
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

@Composable
fun PensionChargesTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    pensionChargesDataModel: PensionChargesDataModel?,
    onUpdateHMRC: () -> Unit
) {
    // Kept across recompositions and replaced as a whole through copy or the chip row callback, so
    // each change triggers recomposition.
    var showControl by remember { mutableStateOf(DisplayControl(false, false)) }
    val scroll = rememberScrollState()

    val loadError = pensionChargesDataModel?.loadError()
    val fetchError = pensionChargesDataModel?.fetchError()
    // With no model yet, allMatch is false; the match-dependent labels are only shown once a model
    // exists.
    val allMatch = pensionChargesDataModel?.isMatching() ?: false
    // This runs on every recomposition, so comparisonMode always ends up as !allMatch, and any
    // value the chip callback sets is replaced. A null model counts as not matching.
    showControl = showControl.copy(comparisonMode = !allMatch)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(if (showControl.printMode) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                "Pension Charges",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName())
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue(
                    "NI#",
                    activeAccount.nino
                )
                LabelledValue(
                    "Period",
                    obligation.period
                )
                LabelledValue(
                    "Due by",
                    obligation.dueBy
                )
                LabelledValue(
                    "Status",
                    obligation.status
                )
            }
            // The button and status appear only when there is a model and neither error is set;
            // errors are shown below the divider instead.
            if (loadError == null && fetchError == null) {
                if ((pensionChargesDataModel != null)) {
                    val buttonLabel = if (allMatch) "Refresh" else "Update HMRC Records"
                    val status = if (allMatch) "✅ HMRC records match my source data" else "❌ HMRC records need updating"
                    // Print mode drops the button but keeps the status text.
                    if (showControl.printMode) Unit else {
                        Spacer(Modifier.width(48.dp))
                        // Both labels, Refresh and Update HMRC Records, call the same onUpdateHMRC
                        // callback; the tab does not tell them apart.
                        Button(onClick = { onUpdateHMRC() }) {
                            Text(buttonLabel)
                        }
                    }
                    Text(status, modifier = Modifier.padding(start = 16.dp))
                }
            }

        }
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The return exits PensionChargesTab itself, not just this Row, so the spinner and the
            // comparison list are skipped.
            if (FeatureFlags.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to Pension Charges API for 100PcMTD...")
                // Nothing else is shown until live access is available
                return
            } else {
                // The load error is checked first, and its return ends the composable, so when
                // both errors are set only the load error is shown.
                if (loadError != null) {
                    Column {
                        TitleMedium("Pensions Charges data load error :")
                        Spacer(Modifier.height(8.dp))
                        Text(text = loadError)
                        Spacer(Modifier.height(8.dp))
                        Text(text = "Please check your source data")
                        return
                    }
                }
                if (fetchError != null) {
                    Column {
                        TitleMedium("Pension Charges data HMRC fetch error :")
                        Spacer(Modifier.height(8.dp))
                        Text(text = fetchError)
                        return
                    }
                }
            }
        }
        // The spinner shows while the model is null; it is reached only when live mode is off and
        // there are no errors, which always holds for a null model.
        if (pensionChargesDataModel == null) CircularProgressIndicator()
        else {
            // The heading switches to an old-to-new form when the data differ, matching
            // comparisonMode, which is forced to !allMatch above.
            val valueHeading = if (allMatch) "Value" else "Old Data -> New Data"
            DataTitleChipButtonsRow(
                listOf(
                    "Description",
                    valueHeading,
                    "Reference"
                ),
                showControl,
                { showControl = it })
            // weight(1f) gives this Box the Column's remaining height, which bounds the scrollable
            // area. The scrollbar overlays its end edge and shares the same scroll state.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(scroll)
                ) {
                    if (!pensionChargesDataModel.hasCharges()) {
                        Text(text = "No Pension Charges have been declared")
                    } else {
                        TitleMedium(text = "Pensions")
                        // The submittedOn entry is left out of both sides of the comparison. If
                        // either side's charges are null, an empty set stands in for them, so the
                        // rows still render.
                        val oldMap = pensionChargesDataModel.hmrcCharges()?.valueEntries()
                            ?.filterNot { it.key.matchesName("submittedOn") } ?: emptySet()
                        val newMap = pensionChargesDataModel.declaredCharges()?.valueEntries()
                            ?.filterNot { it.key.matchesName("submittedOn") } ?: emptySet()
                        Column(Modifier.padding(start = 16.dp)) {
                            // Both filtered entry sets go in together with showControl, so the
                            // rows follow the current comparison and print modes.
                            SourceComparisonRows("", oldMap, newMap, showControl)
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scroll),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
