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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlin.collections.emptySet

import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

@Composable
fun ForeignPensionsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    foreignPensionsDataModel: ForeignPensionDataModel?,
    onUpdateHMRC: () -> Unit
) {

    // The state survives recomposition, but comparisonMode is overwritten on every pass from the
    // model's match result, so only the other fields keep their changes.
    val displayStateHolder = remember { mutableStateOf( DisplayControl(false, false)) }
    val scrollState = rememberScrollState()

    // Define the error messages for data load and HMRC fetch separately
    val dataMessage = foreignPensionsDataModel?.dataPensionsError
    val hmrcMessage = foreignPensionsDataModel?.hmrcPensionsError
    // A null model (still loading) counts as not matched, so the update view is shown by default.
    val matched = foreignPensionsDataModel?.isMatched() ?: false
    // Set the state based on whether the source is matched
    displayStateHolder.value = displayStateHolder.value.copy(
        comparisonMode = !matched // Only show update if not matched
    )


    // Main Column for the screen layout
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then( if( displayStateHolder.value.printMode ) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row( verticalAlignment = Alignment.Top) {
            // Title for tab
            Text(
                text = "Foreign Pensions",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            // Spacer between the title and the account name
            Spacer(modifier = Modifier.width(48.dp)) // Adjust width as needed

            TitleLarge( activeAccount.displayName)

        } // Row


        // The refresh button and match status appear only when neither side reported an error; the
        // error itself is shown below the divider.
        Row( verticalAlignment = Alignment.CenterVertically) {
            Column( modifier= Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue( "NI#", activeAccount.nino)
                LabelledValue( "Period", obligation.period)
                LabelledValue( "Due by", obligation.dueBy)
                LabelledValue( "Status", obligation.status)
            }

            // Show refresh button and status or error
            if (dataMessage == null && hmrcMessage == null) {

                val (label, status) = if (matched)
                    "Refresh" to "✅ HMRC records match my source data"
                else
                    "Update HMRC Records" to "❌ HMRC records need updating"

                // While busy the button is hidden so another update cannot be started, but the
                // status text stays.
                if( !displayStateHolder.value.printMode) {
                    Spacer(modifier = Modifier.width(48.dp)) // Adjust width as needed
                    Button(onClick = { onUpdateHMRC() }) { Text(label) }
                }

                Text(text = status, modifier = Modifier.padding(start = 16.dp))

            } //dataMessage == null && hmrcMessage == null

        } // Row

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row( verticalAlignment = Alignment.CenterVertically) {
            // Show the live access notice or an error message and stop there
            when {
                // Live mode is checked first, so load and fetch errors are never shown while it is
                // active.
                AccountManager.isLiveMode() -> {
                    TitleLarge("Waiting for HMRC to grant Live access to Foreign Pension API for 100PcMTD...")
                    // This return leaves the whole composable, so in live mode the divider, data
                    // list and scrollbar are never composed.
                    return
                }
                // Show source data load error message
                dataMessage != null -> {
                    Column {
                        TitleMedium("Foreign Pensions data load error :")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(dataMessage)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Please check your source data")
                        // Returning here skips the HMRC error and the data list; a data load error
                        // takes priority over a fetch error.
                        return
                    }
                }

                // Show HMRC data fetch error message
                hmrcMessage != null -> {
                    Column {
                        TitleMedium("Foreign Pensions data HMRC fetch error :")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(hmrcMessage)
                        // Returning here skips the data list, so HMRC data is never shown beside a
                        // fetch error.
                        return
                    }
                }
            }
        }

        // A null model means the data has not loaded yet; both messages are then null, so the
        // error branches above are skipped and the spinner is shown.
        if( foreignPensionsDataModel == null ) {
            CircularProgressIndicator()
        } else {

            // The value column shows old and new side by side only when the two sources differ.
            val valLabel = if( matched) "Value" else "Old Data -> New Data"
            val headers = listOf("Description", valLabel,"Reference")

            // Add the buttons row and get the display state
            DataTitleChipButtonsRow(
                titles = headers,
                displayControl = displayStateHolder.value,
                onDisplayControlChange = { new -> displayStateHolder.value = new }
            )

            // If no error, display the data comparison list with scrolling
            Box(modifier = Modifier.weight(1f)) {
                // Only this inner column scrolls; the weight on the enclosing Box keeps the header
                // and chip buttons fixed above it.
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {

                    // Without any declared pension only this notice is shown, with no comparison
                    // rows.
                    if (!foreignPensionsDataModel.hasForeignPension()) {
                        Text("No Foreign Pensions have been declared")
                    } else {
                        TitleMedium("Pensions")

                        // Filter out the "submittedOn" entries
                        val filteredHmrcData = foreignPensionsDataModel.hmrcPensions.getOrNull()?.dataEntries
                            ?.filter {  !NameMatcher.matchesName( it.key, "submittedOn" ) }
                        ?: emptySet()

                        // Both sides drop the same submittedOn key, so the comparison stays
                        // symmetric, and a missing or failed result becomes an empty collection.
                        val filteredDataPensions = foreignPensionsDataModel.dataPensions.getOrNull()?.dataEntries
                            ?.filter { !NameMatcher.matchesName( it.key, "submittedOn" ) }
                            ?: emptySet()

                        // Display the pensions data for both local and HMRC
                        Column( modifier = Modifier.padding( start = 16.dp)) {
                            SourceComparisonRows("",  filteredHmrcData , filteredDataPensions, displayStateHolder.value)
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Vertical scrollbar for the data column
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }

        }

    }
}
