/*
 * Renders one account's State Pension and benefits tab for a final-declaration obligation,
 * comparing HMRC's stored benefits with the changes the source data calls for. A remembered
 * DisplayControl holds the print and comparison flags. The chip row can replace it, and every row
 * below reads it. The header with account details always draws. After that, live mode, each of
 * three error messages, and a null model each end the output early. Otherwise the model's commands
 * are listed by action: Add, then the delete and ignore actions, then Update with field-by-field
 * comparisons, then unaltered benefits split into HMRC and customer-added groups.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefit
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel

/**
 * Reads the current DisplayControl. Every row in the table reads it through here, so they all
 * render from the same snapshot state.
 */
private fun readState(state: MutableState<DisplayControl>): DisplayControl {
    return state.value
}

/**
 * Replaces the whole DisplayControl value. Writing a new object, not changing fields in place, is
 * what makes Compose see the change and recompose.
 */
private fun writeState(state: MutableState<DisplayControl>, value: DisplayControl) {
    state.value = value
}

/**
 * Draws the tab for one account and obligation. A null stateBenefitsDataModel means the data is
 * still loading, and a spinner shows below the header. onUpdateHMRC is only called from the header
 * button, which appears only when the model loaded with no load, fetch or logic error and print
 * mode is off. Any error, or live mode, returns from the function after printing its message, so
 * the table is never composed in those cases.
 */
@Composable
fun renderStateBenefits(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    stateBenefitsDataModel: StateBenefitsDataModel?,
    onUpdateHMRC: () -> Unit
    ) {
    // The state is remembered so it survives recomposition. It starts from DisplayControl(false,
    // false), and the chip row can later swap it for a new value.
    val displayControlState = remember { mutableStateOf(DisplayControl(false, false)) }
    // The same scroll state is passed to the scrolling Column and to the VerticalScrollbar, so the
    // bar tracks and drives that column.
    val verticalScrollState = rememberScrollState()

    // All three errors come from the model. While the model is null they are all null, so none of
    // the error branches fire during loading.
    val loadError = stateBenefitsDataModel?.loadError
    val loadHmrcError = stateBenefitsDataModel?.hmrcFetchError
    val logicError = stateBenefitsDataModel?.logicError

    // A missing model counts as not matching. While loading, comparison mode is therefore on.
    val dataMatches = stateBenefitsDataModel?.matchesSource ?: false
    // This runs on every recomposition and sets comparisonMode to the opposite of dataMatches.
    // Whatever comparisonMode a chip callback writes lasts only until the next time this body
    // runs. Only printMode keeps the value the chip row set.
    writeState(displayControlState, readState(displayControlState).copy(comparisonMode = !dataMatches))
    // The base padding is 16dp on the start, top and end. Print mode adds more padding on top of
    // it, so the totals become 80dp start, 80dp top and 48dp end, with no bottom padding in either
    // case.
    val modifier = Modifier
        .fillMaxSize()
        .padding(start = 16.dp, top = 16.dp, end = 16.dp).let {
            if (readState(displayControlState).printMode) {
                it.padding(start = 64.dp, top = 64.dp, end = 32.dp)
            } else {
                it
            }
        }
    // The outer Column lays out the header rows, the divider, the error area and then either the
    // spinner or the table.
    Column(modifier = modifier) {
        // Title row: the fixed heading, a 48dp gap, then the account's display name.
        Row {
            Text(
                text = "State Pension / Benefits",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,

                )
            Spacer(modifier = Modifier.width(48.dp))

            TitleLarge(activeAccount.displayName)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {

            // ni#, period, due date, status
            Column(modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp)) {

                // These four values come straight from the account and the obligation. They show
                // even when loading failed, so the user can tell which period the error belongs
                // to.
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The match status and the button appear only for a fully loaded model with no error
            // of any kind.
            if (loadError == null && loadHmrcError == null && logicError == null && stateBenefitsDataModel != null) {

                // dataMatches picks both the button text and the status line. When the data
                // matches, the button only refreshes. Otherwise it offers to push the update to
                // HMRC. Both options call the same onUpdateHMRC.
                val (label, description) =
                    if (dataMatches) {
                        Pair("Refresh", "✅ HMRC records match my source data" )
                    } else {
                        Pair("Update HMRC Records", "❌ HMRC records need updating" )
                    }
                // In print mode the button and its spacer are left out. The status text on the
                // next lines still shows, so printed output keeps the match result.
                if (!readState(displayControlState).printMode) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = {
                        onUpdateHMRC()
                    }) {
                        Text(label)
                    }
                }

                // The description is outside the print-mode check, so it appears in both modes.
                Text(description, modifier = Modifier.padding(start = 16.dp))

            }

        }

        // The divider separates the fixed header from the status and error area and the data table
        // below.
        HorizontalDivider(
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
        )

        // Row is an inline composable, so a return inside its lambda leaves renderStateBenefits
        // itself. Nothing after this row is composed once a return runs.
        Row(verticalAlignment = Alignment.CenterVertically) {

            // In live mode, only the waiting message appears below the divider. The return skips
            // the whole data table even if a model has loaded.
            if (AccountManager.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to State Benefits API for 100PcMTD...")
                return
            } else {
                // The when has no else branch. With no errors it does nothing, and drawing
                // continues to the loading check below. The branches are tested in order, so only
                // the first error present is shown. For example, with both a load error and a
                // logic error, only the load error appears.
                when {
                    // -----------------------------------------
                    // This is our error handling block
                    // it is conditional on error results from
                    // the relevant command
                    // -----------------------------------------
                    loadError != null -> {
                        // Each error branch prints its heading, an 8dp gap and the message, then
                        // returns. Column is inline, so this return also ends the whole function.
                        Column {
                            TitleMedium("State Benefits data load error :")
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(loadError)
                            return
                        }
                    }

                    loadHmrcError != null -> {
                        Column {
                            TitleMedium("State Benefits HMRC fetch error :")
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(loadHmrcError)
                            return
                        }
                    }

                    logicError != null -> {
                        Column {
                            TitleMedium("State Benefits Logic error :")
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(logicError)
                            return
                        }
                    }
                    // -----------------------------------------
                    // end of error handling block
                    // -----------------------------------------
                }

            }

        }



        // With no errors and no model yet, a spinner takes the place of the table.
        if (stateBenefitsDataModel == null) {

            CircularProgressIndicator()

        } else {

            // The middle column heading changes with the match state, because mismatched rows show
            // an old value next to a new one.
            val titlesList = listOf(
                "Description",
                if (dataMatches) "Value" else "Old Data -> New Data",
                "Reference"
            )
            // The chip row gets the current DisplayControl and writes back whatever replacement it
            // produces. That changes the print mode used by the header padding and by every row
            // below.
            DataTitleChipButtonsRow(titlesList, readState(displayControlState), { newDisplayControl ->
                writeState(displayControlState, newDisplayControl)
            })

            // weight(1f) lets the Box take the height left over below the header inside the outer
            // Column. That gives the scrolling column a fixed viewport, and the scrollbar is
            // aligned to the end edge on top of it.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // and we then display the data table
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                        .verticalScroll(verticalScrollState)

                ) {

                    // When the model says no benefits are declared, no command groups are shown at
                    // all.
                    if (stateBenefitsDataModel.noneDeclared) {
                        Text("No State Benefits have been declared")
                    } else {

                        TitleMedium("State Benefits")

                        Column(modifier = Modifier.padding(start = 16.dp)) {

                            // The commands are grouped by action name. Each entry pairs an
                            // optional command with an optional existing benefit, and the sections
                            // below read the groups by fixed keys. Keys not listed here are not
                            // shown.
                            val commandCategories: Map<String, List<Pair<StateBenefitCommands.StateBenefitCommand?, StateBenefit?>>> =
                                stateBenefitsDataModel.commandsByAction

                            // Add entries use only the command's benefit type for the label. A
                            // missing type gives an empty label. The new-value column shows the
                            // literal "New", and no old value or source is shown.
                            commandCategories["Add"]?.let { addItems ->
                                for ((command, _) in addItems) {
                                    Spacer(Modifier.height(8.dp))

                                    // The type is converted with HmrcValidation.toDisplayName
                                    // before it is displayed.
                                    val label: String = command?.stateBenefitType?.let { stateBenefitType ->
                                        HmrcValidation.toDisplayName(stateBenefitType)
                                    } ?: ""

                                    SourceComparisonRow(
                                        label = label,
                                        value = "",
                                        newVal =  "New",
                                        source = "",
                                        displayControl = readState(displayControlState)
                                    )
                                }
                            }

                            // These four actions are shown in this fixed order. Each row's
                            // new-value column shows the action key itself, for example
                            // "DeleteAmount". The label comes from the existing benefit, not from
                            // the command.
                            for (key in listOf("Delete", "DeleteAmount", "Ignore", "Unignore")) {
                                commandCategories[key]?.let { items ->
                                    for ((_, benefit) in items) {
                                        Spacer(Modifier.height(8.dp))

                                        // is there a date range to display?
                                        var dateDescription = benefit?.startDate?.let {
                                            DateFormatter.formatDate(it)
                                        }
                                        benefit?.endDate?.let {
                                            dateDescription += " to ${DateFormatter.formatDate(it)}"
                                        }
                                        val benefitLabel: String =
                                            "${benefit?.benefitType?.let {
                                                HmrcValidation.toDisplayName(it)
                                            }} started $dateDescription"
                                        SourceComparisonRow(
                                            label = benefitLabel,
                                            value = "",
                                            newVal = key,
                                            source = "",
                                            displayControl = readState(displayControlState)
                                        )
                                    }
                                }
                            }

                            // The Update section, with its "Requiring Updates" heading, appears
                            // only when at least one update exists. Each update shows the
                            // benefit's fields one by one. A field is shown as an old-to-new
                            // comparison when the command changes it, and as a plain HMRC value
                            // otherwise.
                            commandCategories["Update"]?.takeIf { it.isNotEmpty() }?.let { updateItems ->
                                Spacer(Modifier.height(20.dp))
                                TitleMedium("Requiring Updates")
                                for ((command, benefit) in updateItems) {
                                    // Both halves of the pair are required for an update, and a
                                    // missing one stops composition with an exception.
                                    command ?: throw IllegalStateException("Required value was null.")
                                    benefit ?: throw IllegalStateException("Required value was null.")

                                    Spacer(Modifier.height(8.dp))

                                    // The label row names the benefit type. The field rows below
                                    // are grouped under it.
                                    SourceLabelRow(
                                        label = HmrcValidation.toDisplayName(benefit.benefitType),
                                        displayControl = readState(displayControlState)
                                    )
                                    // is there a date amendment?
                                    if (command.amendedStartDate != null) {
                                        // A comparison appears only when the command supplies an
                                        // amended start date. The HMRC start date goes on the left
                                        // and the amended date on the right.
                                        val originalDate = DateFormatter.formatDate(benefit.startDate)
                                        val amendedDate = DateFormatter.formatDate(command.amendedStartDate!!)
                                        // The source column shows the reference recorded for the
                                        // amendStartDate entry. If none is recorded, it shows
                                        // "data". The other fields below follow the same rule,
                                        // each with its own key.
                                        val incomingSource: String = command.referenceEntry("amendStartDate")?.value?.reference ?: "data"

                                        SourceComparisonRow(
                                            label = "Start Date",
                                            value = originalDate,
                                            newVal = amendedDate,
                                            source = incomingSource,
                                            displayControl = readState(displayControlState)
                                        )
                                    } else {
                                        // With no amendment, the start date is shown as an HMRC
                                        // value.
                                        SourceValueRow(
                                            label = "Start Date",
                                            value = DateFormatter.formatDate(benefit.startDate),
                                            source = "HMRC",
                                            displayControl = readState(displayControlState)
                                        )
                                    }
                                    // amendable end date ?
                                    if (benefit.endDate != command.endDate) {
                                        // The end date is compared whenever the two dates differ,
                                        // including when one side is missing. An end date the
                                        // command drops shows as "absent". A benefit with no end
                                        // date leaves the left value null.
                                        val leftDate = benefit.endDate?.let {
                                            DateFormatter.formatDate(it)
                                        }
                                        val rightDate = command.endDate?.let {
                                            DateFormatter.formatDate(it)
                                        } ?: "absent"
                                        val incomingSource = command.referenceEntry("endDate")?.value?.reference ?: "data"

                                        SourceComparisonRow(
                                            label = "End Date",
                                            value = leftDate,
                                            newVal = rightDate,
                                            source = incomingSource,
                                            displayControl = readState(displayControlState)
                                        )
                                    } else {
                                        // When the end dates are equal, an HMRC row appears only
                                        // if an end date exists.
                                        benefit.endDate?.let {
                                            SourceValueRow(
                                                label = "End Date",
                                                value = DateFormatter.formatDate(it),
                                                source = "HMRC",
                                                displayControl = readState(displayControlState)
                                            )
                                        }
                                    }
                                    // ignored state
                                    val ignored = benefit.dateIgnored != null
                                    // A benefit counts as ignored on HMRC exactly when it has a
                                    // dateIgnored. A comparison appears only when the command sets
                                    // ignore and it differs from that. For example, no dateIgnored
                                    // and ignore = true shows "False" to "True". A null ignore
                                    // never produces a comparison.
                                    if (command.ignore != null && command.ignore != ignored) {
                                        val left = if (ignored) "True" else "False"
                                        val right = if (command.ignore == true) "True" else "False"
                                        val incomingSource = command.referenceEntry("ignore")?.value?.reference ?: "data"
                                        SourceComparisonRow(
                                            label = "Ignored",
                                            value = left,
                                            newVal = right,
                                            source = incomingSource,
                                            displayControl = readState(displayControlState)
                                        )
                                    } else {
                                        // Otherwise, the HMRC ignore date is shown if there is
                                        // one.
                                        benefit.dateIgnored?.let { dateIgnored ->
                                            SourceValueRow(
                                                label = "Date Ignored",
                                                value = DateFormatter.formatDate(dateIgnored),
                                                source = "HMRC",
                                                displayControl = readState(displayControlState)
                                            )
                                        }
                                    }
                                    // amendable amount?
                                    if (command.amount != null && benefit.amount != command.amount) {
                                        val left = "${benefit.amount}"
                                        val right = "${command.amount}"
                                        val incomingSource = command.referenceEntry("amount")?.value?.reference ?: "data"

                                        SourceComparisonRow(
                                            label = "Amount",
                                            value = left,
                                            newVal = right,
                                            source = incomingSource,
                                            displayControl = readState(displayControlState)
                                        )
                                    } else {
                                        benefit.amount?.let {
                                            SourceValueRow(
                                                label = "Amount",
                                                value = "$it",
                                                source = "HMRC",
                                                displayControl = readState(displayControlState)
                                            )
                                        }
                                    }
                                    // amendable tax paid?
                                    if (benefit.taxPaid != command.taxPaid) {
                                        val left = "${benefit.taxPaid}"
                                        val right = "${command.taxPaid ?: "absent"}"
                                        val incomingSource = command.referenceEntry("taxPaid")?.value?.reference ?: "data"

                                        SourceComparisonRow(
                                            label = "Tax Paid",
                                            value = left,
                                            newVal = right,
                                            source = incomingSource,
                                            displayControl = readState(displayControlState)
                                        )
                                    } else {
                                        // When the values match, tax paid is shown only if HMRC
                                        // has one.
                                        benefit.taxPaid?.let {
                                            SourceValueRow(
                                                label = "Tax Paid",
                                                value = "$it",
                                                source = "HMRC",
                                                displayControl = readState(displayControlState)
                                            )
                                        }
                                    }
                                    // Submitted on
                                    benefit.submittedOn?.let {
                                        SourceValueRow(
                                            label = "Submitted On",
                                            value = DateFormatter.formatDate(it),
                                            source = "HMRC",
                                            displayControl = readState(displayControlState)
                                        )
                                    }
                                    // Amount before tax
                                    benefit.amountBeforeTax?.let {
                                        SourceValueRow(
                                            label = "Amount Before Tax",
                                            value = "$it",
                                            source = "HMRC",
                                            displayControl = readState(displayControlState)
                                        )
                                    }
                                }
                            }

                            // partition splits the unaltered entries into a Pair. Those for which
                            // isHmrcBenefit returns true go first, and false or null results go
                            // second. toList makes that a two-item list, so index 0 is the HMRC
                            // group and index 1 is the customer-added group.
                            commandCategories["Unaltered"]
                                ?.partition { stateBenefitsDataModel.isHmrcBenefit(it.second) == true }
                                ?.toList()
                                ?.forEachIndexed { index, benefitStates ->
                                    if (benefitStates.isNotEmpty()) {

                                        val title = if (0 == index) "Matching HMRC State Benefits"
                                                        else "Matching Customer Added State Benefits"
                                        Spacer(Modifier.height(20.dp))
                                        TitleMedium(title)

                                        // Unaltered entries must carry a benefit, and a null one
                                        // throws.
                                        for ((_, nullableBenefit) in benefitStates) {
                                            val benefit = nullableBenefit
                                                ?: throw IllegalStateException("Required value was null.")
                                            Spacer(Modifier.height(8.dp))

                                            SourceLabelRow(
                                                label = HmrcValidation.toDisplayName(benefit.benefitType),
                                                displayControl = readState(displayControlState)
                                            )
                                            // any endDate means this is a range rather than a start date
                                            if (benefit.endDate == null) {
                                                SourceValueRow(
                                                    label = "Start Date",
                                                    value = DateFormatter.formatDate(benefit.startDate),
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState)
                                                )
                                            } else {
                                                SourceValueRow(
                                                    label = "Period",
                                                    value = DateFormatter.formatPeriod(benefit.startDate, benefit.endDate),
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState)
                                                )
                                            }
                                            // ignored?
                                            benefit.dateIgnored?.let {
                                                SourceValueRow(
                                                    label = "Date Ignored",
                                                    value = DateFormatter.formatDate(it),
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState)
                                                )
                                            }
                                            // Submitted on
                                            benefit.submittedOn?.let {
                                                SourceValueRow(
                                                    label = "Submitted On",
                                                    value = DateFormatter.formatDate(it),
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState)
                                                )
                                            }
                                            // Amount before tax
                                            benefit.amountBeforeTax?.let {
                                                SourceValueRow(
                                                    label = "Amount Before Tax",
                                                    value = "$it",
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState))
                                            }
                                            // amount
                                            benefit.amount?.let {
                                                SourceValueRow(
                                                    label = "Amount",
                                                    value = "$it",
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState)
                                                )
                                            }
                                            // tax paid
                                            benefit.taxPaid?.let {
                                                SourceValueRow(
                                                    label = "Tax Paid",
                                                    value = "$it",
                                                    source = "HMRC",
                                                    displayControl = readState(displayControlState)
                                                )
                                            }
                                        }
                                    }
                                }


                        }

                    }
                    // The 16dp spacer at the end of the scrolling content keeps the last row clear
                    // of the bottom edge.
                    Spacer(Modifier.height(16.dp))



                }

                // The scrollbar is drawn over the Box's end edge, fills its height, and uses an
                // adapter from the scroll state that the Column uses.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(verticalScrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }

        }
    }

}
