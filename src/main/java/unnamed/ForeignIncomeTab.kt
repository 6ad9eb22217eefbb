/*
 * Renders a Compose screen that compares foreign income figures from the user's source data with
 * the records HMRC holds, for one declaration obligation. The caller supplies the account, the
 * obligation, a nullable data model and an update callback. A header with the account details and
 * the obligation's fields is always drawn first. After it, live mode, a data load error or an HMRC
 * fetch error ends the screen with a message. Otherwise a chip row and the comparison rows share
 * one DisplayControl state, and print mode indents everything and hides the update button.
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

import kotlin.collections.emptySet

import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

@Composable
fun showForeignIncomesTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    foreignIncomesDataModel: ForeignIncomeDataModel?,
    onUpdateHMRC: () -> Unit
) {
    // Remembered so that choices made through the chip row survive recomposition; it starts from
    // DisplayControl(false, false).
    var displayState by remember { mutableStateOf(DisplayControl(false, false)) }  // UI display state
    val scrollState = rememberScrollState()
    // Each of these errors is null when the model is null or that source reported nothing; a
    // non-null one ends the screen after its message.
    val dataError = foreignIncomesDataModel?.dataIncomesError
    val hmrcError = foreignIncomesDataModel?.hmrcIncomesError
    // Also false while the model is still loading, so the header then shows neither a button nor a
    // status.
    val isMatched = foreignIncomesDataModel?.isMatched() ?: false
    // comparisonMode is re-derived from isMatched on every composition, so a value set for it through the
    // filter panel is replaced on the next recomposition. While the model is null, isMatched is
    // false, so comparisonMode is true.
    displayState = displayState.copy(comparisonMode = !isMatched)

    // indent the content in print mode
    val printModeModifier = if (displayState.printMode) Modifier.padding(
        start = 64.dp,
        top = 64.dp,
        end = 32.dp
    ) else Modifier

    // The print padding is applied after the base padding, so in print mode the content sits 80dp
    // from the start, 80dp from the top and 48dp from the end (16+64, 16+64, 16+32).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)   // pad start, top, end
            .then(printModeModifier)
    ) {
        // title
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Foreign Income",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.width(48.dp))
            // The account's display name sits 48dp to the right of the screen title.
            TitleLarge(activeAccount.displayName)
        }

        // IDs, status and update button
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // IDs and Status:
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 400.dp)
            ) {
                // The four values are shown exactly as the account and obligation hold them, with
                // no formatting here.
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // only when neither the source data nor HMRC reported an error
            if (dataError == null && hmrcError == null) {
                if (!displayState.printMode) {  // the update button is only offered outside print mode
                    Spacer(modifier = Modifier.width(48.dp))
                    // The one callback serves both labels; only the text changes with isMatched,
                    // and the button never calls it itself.
                    Button(onClick = onUpdateHMRC) {
                        Text(if (isMatched) "Refresh" else "Update HMRC Records")
                    }
                }
                // Unlike the button, the status text stays visible in print mode.
                val statusText = if (isMatched) {
                    "✅ HMRC records match my source data"
                } else {
                    "❌ HMRC records need updating"
                }
                Text(text = statusText, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp)   // pad top, bottom
        )

        // the Foreign Incomes API is not available in live mode yet
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Row is an inline composable, so this return leaves the whole function; nothing below
            // the divider, including the data panel, is composed in live mode.
            if (AccountManager.isLiveMode()) {
                TitleLarge(
                    "Waiting for HMRC to grant Live access to Foreign Incomes API for 100PcMTD..."
                )
                return
            }

            // The data error is checked first, so when both sources failed only the data load
            // error is shown.
            if (dataError != null) {
                Column(
                    modifier = Modifier
                ) {
                    TitleMedium("Foreign Incomes data load error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = dataError)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "Please check your source data")
                    // Like the live-mode return, this ends the whole function rather than just the
                    // Column.
                    return
                }
            }

            // Reached only when the source data loaded without error.
            if (hmrcError != null) {
                Column(
                    modifier = Modifier
                ) {
                    TitleMedium("Foreign Incomes data HMRC fetch error :")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = hmrcError)
                    return
                }
            }
        }

        // the loading indicator is shown until the data model is available
        if (foreignIncomesDataModel == null) {
            // Shown in place of the chip row and data panel until the caller supplies a model.
            CircularProgressIndicator()
        } else {
            // columns, display control and resulting data panel
            val valueHeading = if (isMatched) "Value" else "Old Data -> New Data"
            // The middle heading changes with isMatched, because unmatched rows show old and new
            // values side by side.
            val cols = listOf("Description", valueHeading, "Reference")
            val displayControl = displayState
            // The chip row gets the current state and a setter that replaces displayState; each
            // change causes a recomposition in which comparisonMode is reset from isMatched.
            DataTitleChipButtonsRow(cols, displayControl, { displayState = it })

            // data panel area Box, holding the scrolling data and its scrollbar
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // data panel Column
                Column(
                    modifier = Modifier
                        .padding(
                            start = 16.dp,
                            top = 0.dp,
                            end = 16.dp,
                            bottom = 2.dp
                        )
                        .verticalScroll(scrollState)
                ) {
                    // Checked before any entries are read, so a model with no declared income
                    // shows only this message.
                    if (!foreignIncomesDataModel.hasForeignIncome()) {
                        Text("No Foreign Incomes have been declared")
                    } else {
                        // A failed Result and a successful null both fall back to an empty set, so
                        // the rows still render when one side is missing.
                        val hmrcEntries = when {
                            foreignIncomesDataModel.hmrcIncomes.isSuccess -> foreignIncomesDataModel.hmrcIncomes.getOrNull()?.entries() ?: emptySet()
                            else -> emptySet()
                        }
                        val dataEntries = when {
                            foreignIncomesDataModel.dataIncomes.isSuccess -> foreignIncomesDataModel.dataIncomes.getOrNull()?.entries() ?: emptySet()
                            else -> emptySet()
                        }
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // The rows receive the same displayControl as the chip row, so the
                            // chip choices apply to them; the panel scrolls through scrollState,
                            // which the scrollbar beside it also tracks.
                            SourceComparisonRows("", hmrcEntries, dataEntries, displayControl)
                        }
                    }
                }

                // vertical scrollbar on the right edge of the data panel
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
