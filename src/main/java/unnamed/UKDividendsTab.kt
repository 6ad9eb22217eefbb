/*
 * Renders the UK Dividends tab for one account and obligation: a title row, a metadata block with
 * an update button and status, then either a blocking message or a scrollable comparison of
 * HMRC-held dividends against source dividends. All branching reads the nullable ClaimsDataModel:
 * null means still loading, its two error fields pick an error panel, and hmrcMatchesSource drives
 * the button text, the status line, the column title and comparison mode. The DisplayControl state
 * is held here and replaced through the chip row's callback.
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

// ─────────────────────────────────────────────────────────────────────────────
// UKDividendsTab — Composable for the "UK Dividends" tab
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun UKDividendsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    ukDividendsDataModel: ClaimsDataModel?,
    onUpdateHMRC: () -> Unit
) {
    // Remembered across recompositions so that a printMode chosen through the chip row survives
    // redraws.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }
    // One scroll state feeds both verticalScroll and the scrollbar adapter, which keeps the bar in
    // step with the content.
    val scrollState = rememberScrollState()
    val dataError = ukDividendsDataModel?.dataLoadError
    val httpError = ukDividendsDataModel?.hmrcFetchError

    // A null model, while data is still loading, counts as not matching, so comparison mode is on
    // until data arrives.
    val hmrcMatchesSource = ukDividendsDataModel?.hmrcMatchesSource ?: false
    // Recomputed on every recomposition, so comparisonMode always follows hmrcMatchesSource,
    // whatever the chip row last set; only printMode is carried over from the stored state.
    displayControl = displayControl.copy(
        comparisonMode = !hmrcMatchesSource
    )

    // Print padding is added on top of the base padding. With printMode on, the insets become
    // start 80dp, top 80dp and end 48dp, and there is still no bottom padding.
    val tabContentModifier =
        Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(
                if (displayControl.printMode) Modifier.padding(
                    start = 64.dp,
                    top = 64.dp,
                    end = 32.dp
                ) else Modifier
            )

    Column(modifier = tabContentModifier) {
        Row(
            modifier = Modifier
        ) {
            Text(
                text = "UK Dividends",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )

            Spacer(modifier = Modifier.width(48.dp))

            TitleLarge(activeAccount.displayName)
        }

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Metadata bar
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // Update HMRC button (only when no error)
            if (dataError == null && httpError == null) {
                if (ukDividendsDataModel != null) {
                    // The pair is destructured into the button label and the status line, both
                    // chosen from the same match flag.
                    val (buttonText, statusText) = if (hmrcMatchesSource) {
                        "Refresh" to "✅ HMRC records match my source data"
                    } else {
                        "Update HMRC Records" to "❌ HMRC records need updating"
                    }

                    // Print mode hides the interactive button but keeps the status text, so
                    // printed output still shows whether the records match.
                    if (!displayControl.printMode) {
                        Spacer(modifier = Modifier.width(48.dp))
                        Button(onClick = { onUpdateHMRC() }) {
                            Text(text = buttonText)
                        }
                    }

                    Text(text = statusText, modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp)
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Branch order sets precedence: live mode beats a data-load error, and that beats an
            // HMRC fetch error. Because Row is inline, each return leaves UKDividendsTab itself,
            // so the table below is never drawn in these cases.
            when {
                AccountManager.isLiveMode() -> {
                    TitleLarge("Waiting for HMRC to grant Live access to UK Dividends API for 100PcMTD...")
                    return
                }

                dataError != null -> {
                    Column {
                        TitleMedium("UK Dividends data load error :")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(dataError)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Please check your source data")
                    }
                    return
                }

                httpError != null -> {
                    Column {
                        TitleMedium("UK Dividends data HMRC fetch error :")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(httpError)
                    }
                    return
                }
            }
        }

        // A null model leaves both error values null, so loading reaches this spinner unless live
        // mode returned first.
        if (ukDividendsDataModel == null) {
            CircularProgressIndicator()
        } else {
            // The middle column header switches to an old-to-new label when the records differ,
            // matching what the comparison rows show.
            val columnTitles: List<String> = listOf(
                "Description",
                if (hmrcMatchesSource) "Value" else "Old Data -> New Data",
                "Reference"
            )

            // The chip row gets the current DisplayControl and writes any change back into the
            // remembered state, which triggers recomposition.
            DataTitleChipButtonsRow(
                columnTitles,
                displayControl,
                { displayControl = it }
            )

            // weight(1f) gives the Box only the remaining height of the column, which bounds the
            // scrollable area and lets the scrollbar fill that height.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp, )
                        .verticalScroll(scrollState),
                ) {
                    // The no-dividends flag takes precedence over any records the model holds.
                    if (ukDividendsDataModel.noDividendsDeclared) {
                        Text("No UK Dividends have been declared")
                    } else {
                        // When getOrNull yields null on either side, that side becomes an empty
                        // set, so the comparison still renders with only the other side's entries.
                        val hmrcData: ClaimsRecord? = ukDividendsDataModel.hmrcDividends.getOrNull()
                        val hmrcDeclared: Set<Map.Entry<ValueMap, DataValue>> =
                            hmrcData?.dividends ?: emptySet()

                        val sourceData: ClaimsRecord? = ukDividendsDataModel.sourceDividends.getOrNull()
                        val sourceDeclared: Set<Map.Entry<ValueMap, DataValue>> =
                            sourceData?.dividends ?: emptySet()

                        TitleMedium("Dividends")
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            SourceComparisonRows(
                                "",
                                hmrcDeclared,
                                sourceDeclared,
                                displayControl
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd) // Anchors the bar to the right edge
                        .fillMaxHeight() // Makes the bar stretch the full height of the Box
                )
            }

        }
    }
}
