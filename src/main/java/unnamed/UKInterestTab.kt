/*
 * Renders the savings income tab for one obligation, comparing UK interest accounts, securities
 * and foreign interest between HMRC records and the source data. It reads two nullable data
 * models. While either is null a progress indicator shows, and a load error on either replaces the
 * body with an error message. A remembered DisplayControl carries the print and comparison modes.
 * comparisonMode is rewritten on every composition from whether changes are pending, and the chip
 * buttons replace the rest of it. The action button only calls back through onUpdateHMRC, so any
 * refresh or update is done by the caller.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

/**
 * Both button labels, "Refresh" and "Update HMRC Records", call the same onUpdateHMRC, so the
 * caller decides what each press does. A null data model is treated as not yet available, never as
 * an error.
 */
@Composable
fun UKInterestTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    ukInterestDataModel: AccountDataModel?,
    otherSavingsDataModel: SavingsDetailsModel?,
    onUpdateHMRC: () -> Unit
) {
    // Holds the display options across recompositions. Both file views start hidden.
    val displayControlState = remember { mutableStateOf(DisplayControl(false, false)) }
    // The scroll state is shared by the scrolling column and the scrollbar, so both follow the
    // same position across recompositions.
    val scrollState = rememberScrollState()
    // Change lists are looked up by the keys "Add", "Drop" and "Rename". With ukInterestDataModel
    // null this map is empty, so hmrcMatchesSource then depends only on the other savings model
    // being up to date.
    val accountChanges = ukInterestDataModel?.accountChanges ?: emptyMap()
    // Only "Add" and "Drop" are read from the foreign map; foreign accounts have no rename rows.
    val foreignAccountChanges = otherSavingsDataModel?.foreignAccountChanges ?: emptyMap()
    // Used only in the live-mode waiting message.
    val apiName = "UK Interest API for 100PcMTD"

    val interestLoadError = ukInterestDataModel?.loadError
    val savingsLoadError = otherSavingsDataModel?.loadError
    // A load error on either model counts as an error, even if the other model loaded.
    val hasLoadError =
        if (interestLoadError != null) {
            true
        } else {
            savingsLoadError != null
        }

    // HMRC records match the source data when no account changes are pending
    val hmrcMatchesSource = accountChanges.isEmpty() && otherSavingsDataModel?.upToDate == true

    // Runs on every recomposition, so comparisonMode always follows the current sync state. It is true
    // while either model is still null, because hmrcMatchesSource needs upToDate == true. Writing a copy
    // equal to the current value should not trigger another recomposition, assuming DisplayControl
    // is a data class and the default structural equality policy applies.
    setInterestState(displayControlState, getInterestState(displayControlState).copy(comparisonMode = !hmrcMatchesSource))

    // Print layout adds wider margins on top of the base padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp)
            .then(
                if (getInterestState(displayControlState).printMode)
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                else
                    Modifier
            )
    ) {
        // Title row: the section title, a 48dp gap, then the account's display name.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Savings Income",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
        }

        // Obligation details sit on the left. The action button and status text follow only when
        // there is no load error and both models are present.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The details column is capped at 400dp so long values do not push the status text
            // away.
            Column(
                Modifier.padding(16.dp).widthIn(max = 400.dp)
            ) {
                // Each LabelledValue pairs a fixed label with a value from the account or the
                // obligation.
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // On a load error this row shows only the obligation details; the error text itself
            // appears below the divider.
            if (hasLoadError == false) {
                // The action and status text need both models. While either is null the row shows
                // only the obligation details.
                if (ukInterestDataModel != null && otherSavingsDataModel != null) {
                    // For example, an empty accountChanges with upToDate true gives "Refresh" and
                    // the tick message. A single pending "Add" entry gives "Update HMRC Records"
                    // and the cross message.
                    val (buttonText, statusText) =
                        if (hmrcMatchesSource)
                            Pair(
                                "Refresh",
                                "✅ HMRC records match my source data"
                            )
                        else
                            Pair(
                                "Update HMRC Records",
                                "❌ HMRC records need updating"
                            )
                    // The button is left out of the print layout, but the status text below is
                    // still printed.
                    if (getInterestState(displayControlState).printMode == false) {
                        Spacer(Modifier.width(48.dp))
                        Button(
                            onClick = { onUpdateHMRC() },
                        ) {
                            Text(buttonText)
                        }
                    }

                    Text(statusText, modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
        // Separates the header rows from the message row and the comparison table.
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // This row stays empty in the normal case and holds only the live-mode or load-error
        // message.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Live mode is checked before the load error, so in live mode any load error is hidden
            // behind the waiting message.
            if (FeatureFlags.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to $apiName...")
                // Row is an inline lambda, so this return leaves UKInterestTab itself. In live
                // mode the comparison table and the progress indicator are never composed.
                return
            }
            if (hasLoadError) {
                Column {
                    TitleMedium("Savings Income data load error :")
                    Spacer(Modifier.height(8.dp))
                    // The UK interest error is shown first. The other savings error appears only
                    // when the UK side has none.
                    Text("${ukInterestDataModel?.loadError ?: otherSavingsDataModel?.loadError ?: ""}")
                    Spacer(Modifier.height(8.dp))
                    Text("Please check your source data")
                }
                // Also exits the whole composable, so on a load error neither the table nor the
                // spinner appears under the message.
                return
            }
        }

        // The spinner shows only while a model is null and no load error was reported, since the
        // error branch returned earlier.
        if (ukInterestDataModel != null && otherSavingsDataModel != null) {
            // The middle column heading follows the same test as comparisonMode: "Value" when the
            // records match, "Old Data -> New Data" when they differ.
            val dataHeads =
                listOf("Description", if (hmrcMatchesSource) "Value" else "Old Data -> New Data", "Reference")
            // A chip change writes a whole new DisplayControl. Any comparisonMode it sets is
            // overwritten on the next composition by the assignment at the top of this function.
            DataTitleChipButtonsRow(dataHeads, getInterestState(displayControlState), { it -> setInterestState(displayControlState, it) })

            // weight(1f) gives the box the height left in the outer column, which bounds the
            // scrolling area and lets the scrollbar fill it.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The padding sits outside the scroll modifier, so the margins stay fixed while
                // the content scrolls inside them.
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {

                    // When noAccounts is true, the whole UK section is this one message, and no
                    // Add, Drop, Rename or matched rows are shown even if present.
                    if (ukInterestDataModel.noAccounts)
                        Text("No UK Savings Accounts have been declared")
                    else {
                        TitleMedium("UK Savings Accounts")
                        Column(Modifier.padding(start = 16.dp)) {

                            // A missing change key yields null, so that change type renders no
                            // rows.
                            accountChanges["Add"]?.forEach {
                                Spacer(Modifier.height(8.dp))
                                // Added accounts take the name from the pair's first element.
                                // Dropped accounts below take it from the second. A null element
                                // gives an empty name.
                                SourceComparisonRow("${it.first?.accountName ?: ""}", "", "new A/C", "", getInterestState(displayControlState))
                            }
                            accountChanges["Drop"]?.forEach {
                                Spacer(Modifier.height(8.dp))
                                SourceComparisonRow("${it.second?.accountName ?: ""}", "", "Delete A/C", "", getInterestState(displayControlState))
                            }
                            accountChanges["Rename"]?.forEach {
                                Spacer(Modifier.height(8.dp))
                                // For renames, the second element's name goes in the second
                                // argument and the first element's name in the third.
                                SourceComparisonRow("Rename", "${it.second?.accountName ?: ""}", "${it.first?.accountName ?: ""}", "", getInterestState(displayControlState))
                            }
                            // Each matched pair holds the source account first and the HMRC
                            // details second. The source values are compared against the HMRC
                            // account's values.
                            ukInterestDataModel.matchedAccounts.forEach {

                                val accountName = it.first.accountName
                                // Only the first account in the details is compared. If there is
                                // none, hmrcValues is empty and the source values appear without a
                                // counterpart.
                                val hmrcAccount = it.second.details.accounts.getOrNull(0)

                                Spacer(Modifier.height(8.dp))
                                // A label row names the account before its value rows, which is
                                // why the name field is filtered out of both value lists below.
                                SourceLabelRow(accountName, getInterestState(displayControlState))

                                val hmrcValues = hmrcAccount?.values
                                    ?.filterNot { sv -> sv.key fitsName "accountName" } ?: setOf()
                                val sourceValues = it.first.values.filterNot { sv -> sv.key fitsName "accountName" }
                                SourceComparisonRows("", hmrcValues, sourceValues, getInterestState(displayControlState))
                            }
                        }
                    }
                    // Keeps a 16dp gap between the UK accounts and the other savings section.
                    Spacer(Modifier.height(16.dp))

                    // sourceSavings feeds both the not-declared test below and the foreign account
                    // list. Securities read it again directly from the model.
                    val foreignInterest = otherSavingsDataModel.sourceSavings
                    // This message needs HMRC other savings to be null and the source to be
                    // explicitly not declared. A null source falls through to the full section.
                    if (otherSavingsDataModel.hmrcOtherSavings == null && foreignInterest != null && foreignInterest.isDeclared == false) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("No Other Savings data has been declared")

                        }
                    } else {
                        TitleMedium("Other Savings")
                        Column(Modifier.padding(start = 16.dp)) {
                            Spacer(Modifier.height(8.dp))

                            SourceLabelRow("Securities", getInterestState(displayControlState))

                            // The "old" side is HMRC's savings and the "new" side is the source
                            // savings. Either may be null.
                            val oldSecurities = otherSavingsDataModel.hmrcSavings?.securities
                            val newSecurities = otherSavingsDataModel.sourceSavings?.securities
                            // The section is shown when either side is declared. A missing HMRC
                            // side is replaced by a default SavingsSummary's values.
                            if (oldSecurities?.isDeclared != true && newSecurities?.isDeclared != true) {
                                Text("No Securities data has been declared")
                            } else
                                SourceComparisonRows(
                                    "  ",
                                    oldSecurities?.values ?: SavingsSection.SavingsSummary().values,
                                    newSecurities?.values,
                                    getInterestState(displayControlState)
                                )
                            Spacer(Modifier.height(16.dp))
                            SourceLabelRow("Foreign Interest", getInterestState(displayControlState))

                            // Foreign accounts come from the source, old accounts from HMRC.
                            // Either list may be null.
                            val newAccounts = foreignInterest?.foreignAccounts
                            val oldAccounts = otherSavingsDataModel.hmrcSavings?.foreignAccounts
                            // Foreign interest is skipped only when both account lists are null or
                            // empty.
                            if ((newAccounts.isNullOrEmpty()) && oldAccounts.isNullOrEmpty()) {
                                Text("No Foreign Interest data has been declared")
                            } else {
                                // These change rows appear only when at least one side has foreign
                                // accounts. An absent key adds no rows.
                                foreignAccountChanges["Add"]?.forEach {
                                    Spacer(Modifier.height(8.dp))
                                    SourceComparisonRow("${it.first?.accountName ?: ""}", "", "new A/C", "", getInterestState(displayControlState))
                                }
                                foreignAccountChanges["Drop"]?.forEach {
                                    Spacer(Modifier.height(8.dp))
                                    SourceComparisonRow("${it.second?.accountName ?: ""}", "", "Delete A/C", "", getInterestState(displayControlState))
                                }
                                // Unlike the UK accounts, the second element here is the HMRC
                                // account itself, not a details object holding a list.
                                otherSavingsDataModel.matchedForeignAccounts.forEach {
                                    val accountName = it.first.accountName
                                    val hmrcAccount = it.second

                                    Spacer(Modifier.height(8.dp))
                                    SourceLabelRow(accountName, getInterestState(displayControlState))

                                    // The country code is filtered out of both sides before the
                                    // comparison.
                                    val hmrcValues = hmrcAccount.values.filterNot { sv -> sv.key fitsName "countryCode" }
                                    val sourceValues = it.first.values.filterNot { sv -> sv.key fitsName "countryCode" }
                                    SourceComparisonRows("", hmrcValues, sourceValues, getInterestState(displayControlState))
                                }
                            }
                        }
                    }
                }
                // Aligned to the right edge of the weighted box and as tall as it, driven by the
                // same scrollState as the column.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        } else {
            // Shown in place of the table while either data model is still null.
            CircularProgressIndicator()
        }
    }
}

/**
 * These helpers read and replace the whole DisplayControl. Composables reading displayControlState.value recompose
 * when it changes.
 */
private fun getInterestState(displayControlState: MutableState<DisplayControl>)= displayControlState.value
/**
 * Every write replaces the whole value. Callers build the new value with copy, so the fields they
 * do not change carry over.
 */
private fun setInterestState(displayControlState: MutableState<DisplayControl>,value: DisplayControl) {
    displayControlState.value = value
}
