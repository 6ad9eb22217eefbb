/*
 * Draws the PAYE employments tab for one final declaration obligation from an
 * EmploymentsDataModel. It compares HMRC's employment records with amendments built from source
 * data. EmploymentsTab draws the header and account details, then stops early in live mode or on
 * the first error. Otherwise it lays out a chip header and a scrolling column that calls
 * EmploymentsSection, NonPayeEmploymentSection and OtherEmploymentIncomeSection in that order.
 * EmploymentsSection nests StudentLoanBenefitsInKindSection and DirectorshipAndDividendSection
 * inside each employment. A single DisplayControl is held in EmploymentsTab's state and replaced
 * by the chip row. It is passed down by value, so every section decides which rows to draw from
 * the same flags.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel

/**
 * employmentsDataModel is null while loading, which shows a progress indicator instead of the
 * table. onUpdateHMRC is the only callback and serves the one button, whatever label that button
 * carries.
 */
@Composable
fun EmploymentsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    employmentsDataModel: EmploymentsDataModel?,
    onUpdateHMRC: () -> Unit
) {

    // Created above the Box so the scrolling column and the scrollbar adapter share one state.
    // Remembering it keeps the scroll position across recompositions.
    val scrollState = rememberScrollState()

    // When no model is loaded yet, all three errors are null, so the error checks below pass
    // through to the progress indicator.
    val loadError = employmentsDataModel?.getLoadError()
    val requestError = employmentsDataModel?.getRequestError()
    val logicError = employmentsDataModel?.getLogicError()

    // A model that has not loaded yet counts as not matching.
    val initialDataMatch = employmentsDataModel?.hasDataMatch() ?: false

    // Starts with showFilePath and showSheetName both false and every other flag at its default,
    // apart from comparisonMode.
    val displayControl = remember { mutableStateOf(
        DisplayControl(
            false,
            false,
            comparisonMode = initialDataMatch
        )
    )}

    // remember has no key, so comparisonMode is only read from initialDataMatch on the first
    // composition. This line can later turn it on, but nothing here turns it back off when the
    // match is lost.
    if (initialDataMatch) {
        displayControl.value = displayControl.value.copy(comparisonMode = true)
    }

    // This runs on every recomposition, so hideUnchanged always ends up as the inverse of the data
    // match. Any value set for it through the header callback is replaced on the next pass.
    displayControl.value = displayControl.value.copy(hideUnchanged = !initialDataMatch)

    // Worked case: records that do not match give hideUnchanged true, so showMatching is false.
    // The unaltered employment groups, matching non-PAYE tips and matching sections below are then
    // left out. Matched records give hideUnchanged false, and all of them are drawn. The column
    // stacks the title row, the details row, the divider and the error row, then either the
    // spinner or the table.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .then(
                if (displayControl.value.compact) {
                    // This is added to the outer 16dp padding, so compact mode gives 80dp at the
                    // start and top and 48dp at the end.
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                } else {
                    Modifier
                }
            )
    ) {
        // Title row: the fixed section name, a 48dp gap, then the account's display name.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "PAYE Employments",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.width(48.dp))

            TitleLarge(activeAccount.displayName)
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // padding comes before widthIn, so the 400dp cap applies inside the 16dp padding. The
            // block can then be up to 432dp wide.
            Column(modifier = Modifier.padding(16.dp).widthIn(max=400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The action button and status text only appear once the model has loaded without any
            // load, request or logic error.
            if (employmentsDataModel != null && loadError == null && requestError == null && logicError == null) {
                // Show buttons
                val label = if (initialDataMatch)
                        // first is the button label and second is the status text beside it.
                        Pair("Refresh", "✅ HMRC records match my source data")
                    else
                        Pair("Update HMRC Records", "❌ HMRC records need updating")

                // Compact mode hides the button but keeps the status text.
                if (!displayControl.value.compact) {
                    Spacer(Modifier.width(48.dp))

                    // The same callback runs for both Refresh and Update HMRC Records. Nothing
                    // here tells it which label was shown.
                    Button(
                        onClick = { onUpdateHMRC() }
                    ) {
                        Text(label.first)
                    }
                }

                // The status text is drawn in compact mode too. It then follows the details block
                // directly instead of the button.
                Text(
                    text = label.second,
                    modifier = Modifier.padding(start = 16.dp)
                )
            }

        }
            // This sits before the early returns, so it is drawn in live mode and on errors as
            // well.
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // This row holds either the live-mode notice or one error block. When neither applies it
        // stays empty and composition goes on to the table below.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Checked before the errors, so in live mode no load, request or logic error is ever
            // displayed. AccountManager is read on every recomposition, not passed in.
            if (AccountManager.isLiveMode()) {
                TitleLarge("Waiting for HMRC to grant Live access to PAYE Employments API for 100PcMTD...")
                // Row is an inline composable, so this return leaves EmploymentsTab itself. The
                // title, account details and divider above stay on screen, but the progress
                // indicator and the scrolling table below are never drawn.
                return
            }

            // Errors are checked in a fixed order, load, then request, then logic, and only the
            // first one present is shown.
            if (loadError != null) {
                Column {
                    TitleMedium("Employments data load error :")
                    Spacer(Modifier.height(8.dp))
                    Text(text = loadError)
                }

                // Like the live-mode return, this leaves EmploymentsTab entirely, so neither the
                // spinner nor the table is drawn.
                return
            }

            if (requestError != null) {
                Column {
                    TitleMedium("Employments HMRC fetch error :")
                    Spacer(Modifier.height(8.dp))
                    Text(text = requestError)
                }
                return
            }

            if (logicError != null) {
                Column {
                    TitleMedium("Employments Logic error :")
                    Spacer(Modifier.height(8.dp))
                    Text(text = logicError)
                }
                return
            }

        }

        // A null model always gets here, because its error values are all null. The spinner then
        // stands in for the whole chip header and table.
        if (employmentsDataModel == null) {
            CircularProgressIndicator()
        } else {
            // The middle column header switches to an old-to-new layout when HMRC records need
            // updating.
            val displayText = if (initialDataMatch) "Value" else "Old Data -> New Data"
            // The last argument lists DisplayControl field names as strings: hideUnchanged when
            // the records match, otherwise hideNotPresent. Any change from the chip row comes back
            // through the lambda as a whole new DisplayControl stored in state, which triggers
            // recomposition.
            DataTitleChipButtonsRow(
                listOf("Description", displayText, "Reference"),
                displayControl.value,
                { displayControl.value = it },
                if (initialDataMatch) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // weight(1f) gives the Box only the height left below the header. This bounds the
            // scrolling column and lets the scrollbar fill exactly that height.
            Box( // outer container
                modifier = Modifier.weight(1f)
            ) {
                // theContent
                Column(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        top = 0.dp,
                        end = 16.dp,
                        bottom = 2.dp
                    ).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {

                    // The non-PAYE and other-income sections below are drawn even when there are
                    // no PAYE employments.
                    if (employmentsDataModel.hasNoEmployments()) {
                        Text("No Employments have been declared")
                    } else {
                        // All three sections get the DisplayControl value read in this pass, so
                        // they always draw with the same flags.
                        EmploymentsSection(
                            employmentsDataModel,
                            displayControl.value
                        )
                    }

                    NonPayeEmploymentSection(employmentsDataModel, displayControl.value)

                    OtherEmploymentIncomeSection(employmentsDataModel, displayControl.value)

                }

                // these stay fixed relative to the outer container, and receiver scope is Box
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(
                        scrollState = scrollState
                    ),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(), // order of modifiers is significant here
                )
            }
        }
    }
}

/**
 * Lists employments grouped by action key from getEmploymentsMap, in a fixed order. Additions come
 * first, then the delete and ignore actions as one-line rows, then a field-by-field block for each
 * update, and last the unaltered employments split by who defined them. Each list holds pairs of
 * amendment and HMRC employment. Which side may be null depends on the key, and the update and
 * unaltered lists fail composition when a required side is missing.
 */
@Composable
fun EmploymentsSection(employmentsDataModel: EmploymentsDataModel,displayControl: DisplayControl) {
    TitleMedium("Employments")

    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Keys are action names as strings. Every block below treats a missing key as an empty
        // list, so an empty map draws only the section title.
        val employmentsMap = employmentsDataModel.getEmploymentsMap()

        // In each map entry, first is the amendment from source data and second is the HMRC
        // employment. Adds only have a source side, which is why they read first.
        val adds = employmentsMap["Add"]
        // An add whose amendment is null still draws a row, with an empty employer name.
        adds?.forEach {
            val amendment = it.first
            Spacer(Modifier.height(8.dp))
                // A new employment has no HMRC value, so the old value and the source are empty
                // strings and the new value is the word New.
                SourceComparisonRow(
                amendment?.getEmployerName() ?: "",
                "",
                "New",
                "",
                displayControl)
        }

        // This list fixes both the display order and which keys are shown. Any other action key in
        // the map is skipped here.
        val otherActionKeys = listOf("Delete", "DeleteAmount", "Ignore", "Unignore")
        // For these rows the new value is the action name itself, for example Delete or Unignore,
        // and the old value and source are empty.
        otherActionKeys.forEach { action ->
            val theList = employmentsMap[action]
            if (theList != null) {
                theList.forEach { iteration ->
                    val employment = iteration.second
                    Spacer(Modifier.height(8.dp))
                    val startDate =
                        employment?.startDate?.let { DateFormatter.formatDate(it) }
                    val endDate =
                        employment?.cessationDate
                            ?.let { DateFormatter.formatDate(it) }
                    // For example, a start and an end date give a label of the form "Name started
                    // <start> to <end>". Without a cessation date, only the start date follows
                    // "started".
                    val dateInfo = when {
                        endDate == null -> "$startDate"
                        else -> "$startDate to $endDate"
                    }

                    SourceComparisonRow(
                        "${employment?.employerName}${" started ${dateInfo}"}",
                        "",
                        action,
                        "",
                        displayControl
                    )
                }
            }
        }

        val updatesThisYear = employmentsMap["Update"] ?: emptyList()
        // The lists are concatenated, not merged. The order is Update, then
        // UpdateFinancialDetails, then UpdateStudentLoanBiK, then
        // UpdateDirectorshipAndDividendInfo. An employment present under more than one key is
        // listed once per key.
        val allUpdates =
            updatesThisYear + (employmentsMap["UpdateFinancialDetails"] ?: emptyList()) +
                    (employmentsMap["UpdateStudentLoanBiK"] ?: emptyList()) +
                    (employmentsMap["UpdateDirectorshipAndDividendInfo"] ?: emptyList())

        if (allUpdates.isNotEmpty()) {

            Spacer(Modifier.height(20.dp))

            TitleMedium("Requiring Updates")

            allUpdates.forEach {
                // Every entry in the update lists must carry both the amendment and the HMRC
                // employment. A missing side throws IllegalStateException during composition.
                val amendment = checkNotNull(it.first)
                val employment = checkNotNull(it.second)

                Spacer(Modifier.height(8.dp))
                // Each update block opens with the employer name and the HMRC fields. A comparison
                // row replaces a field's value row only where the amendment differs.
                SourceLabelRow(employment.employerName, displayControl)
                employment.employerRef?.let {
                    SourceValueRow("Employer Ref", it, "HMRC", displayControl)
                }
                // A missing start date passes the string n/a into DateFormatter.formatDate instead
                // of skipping the row, so a Start Date row always appears.
                SourceValueRow("Start Date",DateFormatter.formatDate(employment.startDate ?: "n/a"), "HMRC", displayControl)

                // This is a plain equality test, so a date on one side and null on the other
                // counts as a change. When both are null they are equal, and the else branch draws
                // no row.
                if (employment.cessationDate != amendment.getCessationDate()) {
                    val oldVal = employment.cessationDate?.let { DateFormatter.formatDate(it) }
                    // A removed end date shows as "absent". The HMRC side may be null when no end
                    // date was recorded.
                    val newVal = amendment.getCessationDate()?.let { DateFormatter.formatDate(it) } ?: "absent"
                    // The row source comes from the amendment's entry for this field, or "data"
                    // when there is no entry.
                    val source = amendment.getEntry("cessationDate")?.value?.reference?:"data"
                    SourceComparisonRow("End Date", oldVal, newVal, source, displayControl)
                } else {
                    // With no change, the HMRC end date is shown alone, and nothing appears when
                    // HMRC has none.
                    employment.cessationDate?.let {
                        SourceValueRow("End Date", DateFormatter.formatDate(it), "HMRC", displayControl)
                    }
                }

                // Worked case: HMRC holds a dateIgnored and the amendment says ignore is false.
                // That gives true != false, so the row reads True to False. With ignore true, the
                // two sides agree and the HMRC date row shows instead.
                val dateIgnored = employment.dateIgnored
                // The comparison is only made when the amendment states ignore explicitly. A null
                // flag falls to the else branch and shows the HMRC date, if there is one.
                if (
                        amendment.getIgnore() != null
                    &&  ((dateIgnored != null) != amendment.getIgnore())
                ) {
                    // Here oldVal holds the HMRC state (ignored when a date is
                    // recorded) and newVal holds the amendment flag. The call passes HMRC first
                    // and data second, the same order as the other comparison rows.
                    val oldVal = if (dateIgnored != null) "True" else "False"
                    val newVal = if (amendment.getIgnore() == true) "True" else "False"
                    val source = amendment.getEntry("ignore")?.value?.reference ?: "data"
                    SourceComparisonRow(
                        "Ignored",
                        oldVal,
                        newVal,
                        source,
                        displayControl
                    )
                } else {
                    employment.dateIgnored?.let {
                        SourceValueRow("Date Ignored",DateFormatter.formatDate(it), "HMRC", displayControl)
                    }
                }

                // The payroll ID is only compared when the amendment supplies one. Otherwise the
                // HMRC value is shown as-is.
                if (amendment.getPayrollId() != null && employment.payrollId != amendment.getPayrollId()) {
                    val oldVal = "${employment.payrollId}"
                    val newVal = "${amendment.getPayrollId()}"
                    val source = amendment.getEntry("payrollId")?.value?.reference ?: "data"
                    SourceComparisonRow(
                        "Payroll ID",
                        oldVal,
                        newVal,
                        source,
                        displayControl
                    )
                } else {
                    // Reached when the amendment gives no payroll ID or the same one HMRC holds.
                    employment.payrollId?.let {
                        SourceValueRow("Payroll ID ", it, "HMRC", displayControl)
                    }
                }

                // Elvis binds tighter than !=, so a null amendment flag counts as false. The row
                // is then compared against HMRC's Boolean, not against null.
                if ((employment.occupationalPension == true) != amendment.getOccupationalPension() ?: false) {
                    // Worked case: HMRC true with a null amendment flag gives true != false, so
                    // this row reads Yes to No. Both null give false != false, which goes to the
                    // else branch and shows No from HMRC.
                    val oldVal = if ((employment.occupationalPension == true)) "Yes" else "No"
                    val newVal = if (amendment.getOccupationalPension() == true ) "Yes" else "No"
                    val source = amendment.getEntry("taxPaid")?.value?.reference ?: "data"
                    SourceComparisonRow(
                        "Occupational Pension",
                        oldVal,
                        newVal,
                        source,
                        displayControl
                    )
                } else {
                    SourceValueRow("Occupational Pension", if ((employment.occupationalPension == true)) "Yes" else "No", "HMRC", displayControl)
                }

                employment.submittedOn?.let {
                    SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl)
                }

                // financial Details
                val hmrcFin = employment.financialDetail?.getEntryList() ?: emptySet()
                // A missing financial detail or amendment employment becomes an empty set, so
                // SourceComparisonRows always receives two non-null sets.
                val dataFin = amendment.getEmployment()?.getEntryList() ?: emptySet()

                SourceComparisonRows("", hmrcFin, dataFin, displayControl)

                Spacer(Modifier.height(16.dp))

                // The data side is passed first and the HMRC side second. The section picks its
                // own heading and its rows from those two values and the flags.
                StudentLoanBenefitsInKindSection(
                    amendment.getStudentLoanBenefits(),
                    employment.studentLoanBenefitsInKind,
                    displayControl
                )

                Spacer(Modifier.height(16.dp))

                DirectorshipAndDividendSection(
                    amendment.getDirectorship(),
                    employment.directorshipAndDividendInfo,
                    displayControl
                )
            }
        }

        // Retain other elements
        val unAlteredMap = employmentsMap["Unaltered"]
        val splitEmployments = if (unAlteredMap != null) {
            unAlteredMap.partition {
                // The partition keeps only entries where isHmrcDefined is exactly true. Anything
                // else, including a null result, goes into the customer-defined list.
                employmentsDataModel.isHmrcDefined(it.second) == true
            }
        } else Pair(emptyList(),emptyList())

        val (hmrcDefined, customerDefined) = splitEmployments
        // Index 0 is always the HMRC-defined list, which is what picks the title below.
        listOf(hmrcDefined, customerDefined).forEachIndexed { index, employmentList ->
            if (displayControl.showMatching() && employmentList.isNotEmpty()) {
                // Both unaltered groups need showMatching to be true, that is hideUnchanged off.
                // With it on, neither title nor any unaltered employment is drawn, even when the
                // lists are full.
                val title = if (index == 0) "HMRC Defined Employments" else "Customer Defined Employments"

                Spacer(Modifier.height(20.dp))
                TitleMedium(title)

                employmentList.forEach {
                    val amendment = it.first
                    // Unaltered entries must have an HMRC employment, but the amendment may be
                    // null. That is why the sections below receive nullable data.
                    val employment = checkNotNull(it.second)

                    Spacer(Modifier.height(16.dp))
                    SourceLabelRow(employment.employerName, displayControl)
                    employment.employerRef?.let {
                        SourceValueRow("Employer Ref", it, "HMRC", displayControl)
                    }

                    // A single Start Date row is used unless both dates exist. Only then is the
                    // combined Period range shown.
                    if (employment.startDate == null || employment.cessationDate == null) {
                        SourceValueRow("Start Date", DateFormatter.formatDate(employment.startDate ?: "n/a"), "HMRC", displayControl)
                    } else {
                        // On this branch both dates exist, so one Period row stands in for
                        // separate start and end rows. This block has no End Date row.
                        SourceValueRow("Period", DateFormatter.formatRange(employment.startDate , employment.cessationDate ), "HMRC", displayControl)

                    }

                    employment.dateIgnored?.let {
                        SourceValueRow("Date Ignored", DateFormatter.formatDate(it), "HMRC", displayControl)
                    }

                    // Unlike the update block, the payroll ID is never compared here. Only HMRC's
                    // value is shown.
                    employment.payrollId?.let {
                        SourceValueRow("Payroll ID", it, "HMRC", displayControl)
                    }

                    // Always drawn, and it shows No when HMRC's flag is null or false.
                    SourceValueRow("Occupational Pension", if ((employment.occupationalPension == true)) "Yes" else "No", "HMRC", displayControl)

                    employment.submittedOn?.let {
                        SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl)
                    }

                    // financial Details
                    val hmrcFin = employment.financialDetail?.getEntryList() ?: emptySet()

                    // Only HMRC entries are drawn here. The amendment's financial entries, if any,
                    // are not read in this block.
                    SourceValueRows("", hmrcFin, displayControl)

                    Spacer(Modifier.height(16.dp))

                    // With no amendment this passes null, and the section then treats the data
                    // side as having no data.
                    StudentLoanBenefitsInKindSection(
                        amendment?.getStudentLoanBenefits(),
                        employment.studentLoanBenefitsInKind,
                        displayControl
                    )

                    Spacer(Modifier.height(16.dp))

                    DirectorshipAndDividendSection(
                        amendment?.getDirectorship(),
                        employment.directorshipAndDividendInfo,
                        displayControl
                    )

                }
            }
        }
    }
}

/**
 * Shows the single non-PAYE record. It draws a zero message when neither side has anything, a tips
 * comparison row when the tips differ, or HMRC's details when they agree and matching rows are
 * shown. Tips are the only compared field. Submitted On, Source and Total Non-PAYE Income appear
 * only in the matching branch.
 */
@Composable
fun NonPayeEmploymentSection(employmentsDataModel: EmploymentsDataModel, displayControl: DisplayControl) {
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Both getters return a single object, not a list, so this section covers at most one
        // non-PAYE record per side.
        val amendment = employmentsDataModel.getNonPayeAmendment()
        val employment = employmentsDataModel.getNonPayeEmployment()

        // The "zero" message needs both conditions: the amendment holds no data and HMRC returned
        // no non-PAYE record.
        if (amendment?.hasData() != true && employment == null) {
            TitleMedium("Non-PAYE Employments")
            Text("Zero Non-PAYE Employments have been declared")
        } else {

            // These are compared with != on nullable values, so one side missing and the other
            // present counts as a difference. For example, amendment tips present and no HMRC tips
            // gives a row reading absent to the amendment's value.
            val amendmentTips = amendment?.getTips()
            val hmrcTips = employment?.nonPayeIncome?.tips
            // A tips difference is shown whatever comparisonMode is set to. Matching tips only
            // appear when showUnaltered is set.
            if (amendmentTips != hmrcTips) {
                TitleMedium("Non-PAYE Employments")
                val oldVal = hmrcTips?.toString() ?: "absent"

                val newVal = amendment?.getTips()?.toString() ?: "absent"
                val source = amendment?.getEntry("tips")?.value?.reference ?: "data"

                SourceComparisonRow("tips", oldVal, newVal, source, displayControl)
            } else if (displayControl.showMatching()) {
                // When the tips match and showMatching is false, this branch is skipped and the
                // section draws nothing at all, heading included.
                TitleMedium("Non-PAYE Employments")
                employment?.submittedOn?.let {
                    SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl)
                }

                employment?.source?.let {
                    SourceValueRow("Source", it, "HMRC", displayControl)
                }

                employment?.totalNonPayeIncome?.let {
                    SourceValueRow("Total Non-PAYE Income", it.toString(), "HMRC", displayControl)
                }

                // On this branch hmrcTips equals amendmentTips, so the HMRC value shown is also
                // the amendment's.
                hmrcTips?.let {
                    SourceValueRow("Tips", it.toString(), "HMRC", displayControl)
                }
            }

        }
    }
}

/**
 * Shows payrolled benefits for one employment. It draws a comparison row when comparisonMode is on
 * and the sides differ, otherwise HMRC's values when matching rows are shown. A difference while
 * comparisonMode is off falls through to the HMRC-only view. A data side that exists but has no
 * data, with no HMRC record, gives the none-declared text.
 */
@Composable
fun StudentLoanBenefitsInKindSection(
    dataSLBiK: EmploymentIncomeDS.Amendment.StudentLoanBenefits?,
    hmrcSLBiK: EmploymentIncomeDS.Amendment.StudentLoanBenefits?,
    displayControl: DisplayControl
) {
    Column(modifier = Modifier.padding(start = 16.dp)) {

        // The section shows when the data side has data, or when any HMRC record exists.
        // Otherwise the "none declared" text is shown.
        if (dataSLBiK?.hasData() == true || hmrcSLBiK != null) {
            // Worked case: comparisonMode on, data payrolled benefits present and no HMRC record.
            // The values differ, so the row reads absent to the data value, with its source taken
            // from the data entry.
            if (displayControl.comparisonMode && dataSLBiK?.getPayrolledBenefits() != hmrcSLBiK?.getPayrolledBenefits()) {

                TitleMedium("Student Loan Benefits In Kind")
                val oldVal = hmrcSLBiK?.getPayrolledBenefits()?.toString() ?: "absent"
                // This stays null when the data side has no payrolled benefits.
                val newVal = dataSLBiK?.getPayrolledBenefits()?.toString()
                val source = dataSLBiK?.getEntry("payrolledBenefits")?.value?.reference ?: "data"

                SourceComparisonRow("Payrolled Benefits", oldVal, newVal, source, displayControl)
            } else if (displayControl.showMatching()){
                TitleMedium("Student Loan Benefits In Kind")

                hmrcSLBiK?.getSubmittedOn()?.let {
                    SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl)
                }

                hmrcSLBiK?.getPayrolledBenefits()?.let {
                    SourceValueRow("Payrolled Benefits", it.toString(), "HMRC", displayControl)
                }
            }
        } else {
            TitleMedium("Student Loan Benefits In Kind")
            Text("No Student Load Benefits in Kind have been declared")
        }
    }
}

/**
 * Shows directorship and dividend entries for one employment. In comparisonMode, a mismatch
 * between the amendment and HMRC structures, apart from submittedOn, draws both entry sets through
 * SourceComparisonRows. Otherwise, when matching rows are shown, it draws the same two sets
 * followed by HMRC's submission date. With neither, only a non-empty section draws nothing.
 */
@Composable
fun DirectorshipAndDividendSection(
    dataDDI: EmploymentIncomeDS.Amendment.DirectorshipDS?,
    hmrcDDI: EmploymentIncomeDS.Amendment.DirectorshipDS?,
    displayControl: DisplayControl
) {
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // The section body is only drawn when either side reports data. Otherwise only the "none
        // declared" text is shown.
        if (dataDDI?.hasData() == true || hmrcDDI?.hasData() == true) {

            // This prevents the block from being drawn twice. When the comparison was shown, the
            // unaltered view below is skipped even if showUnaltered is set.
            var didSomething = false

            // Without comparisonMode, or with no amendment structure, didSomething stays false and
            // only the showMatching branch below can draw.
            if (displayControl.comparisonMode) {
                val theAmendmentDs = dataDDI?.dataStruct
                if (theAmendmentDs != null) {

                    // A different submittedOn alone does not count as a change, so only the
                    // submitted fields decide whether the comparison block appears.
                    val exclusions = listOf("submittedOn")
                    val hasDataMatch =
                        theAmendmentDs.isDataMatch(hmrcDDI?.dataStruct, exclusions)

                    if (!hasDataMatch) {

                        // Set only when the data structure exists and differs from HMRC in fields
                        // other than submittedOn.
                        didSomething = true

                        TitleMedium("Directorship and Dividend Information")

                        val oldVal = hmrcDDI?.getDataEntries() ?: emptySet()
                        val newVal = dataDDI?.getDataEntries() ?: emptySet()
                        SourceComparisonRows("", oldVal, newVal, displayControl)
                    }
                }
            }

            // Both entry sets are passed here as well, so the matching view also lays its rows out
            // through SourceComparisonRows.
            if (!didSomething) {
                if (displayControl.showMatching()) {
                    TitleMedium("Directorship and Dividend Information")
                    val oldVal = hmrcDDI?.getDataEntries() ?: emptySet()
                    val newVal = dataDDI?.getDataEntries() ?: emptySet()

                    SourceComparisonRows("", oldVal, newVal, displayControl)

                    // Only this view shows submittedOn. The comparison block above leaves it out.
                    hmrcDDI?.submittedOn?.let {
                        SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl)
                    }
                }
            }

        } else {
            TitleMedium("Directorship and Dividend Information")
            Text("No Directorship and Dividend Information has been declared")
        }
    }
}

/**
 * Shows other employment income as one block of entries from both sides. The mismatch check runs
 * only when showMatching is false and does not read comparisonMode. A mismatch found there is then
 * the only way for the block to draw.
 */
@Composable
fun OtherEmploymentIncomeSection(employmentsDataModel: EmploymentsDataModel, displayControl: DisplayControl) {
    Column(modifier = Modifier.padding(start = 16.dp)) {
        val dataOEI = employmentsDataModel.getDataOtherEmploymentIncome()
        val hmrcOEI = employmentsDataModel.getHmrcOtherEmploymentIncome()

        // Either side having data is enough to enter the section. A null side counts as having
        // none.
        if ((dataOEI?.hasData() == true || (hmrcOEI?.hasData() == true))) {
            // Stays false while showMatching is true, because the check below is skipped. The draw
            // condition then passes on showMatching alone.
            var didSomething = false

            // A mismatch is only looked for when unaltered sections are hidden. With showUnaltered
            // set, the section is always drawn, matched or not.
            if (!displayControl.showMatching()) {
                // With no data-side structure, no mismatch is recorded. With matching rows hidden,
                // the section then draws nothing, even when HMRC has data.
                val dataStruct = dataOEI?.dataStruct
                if (dataStruct != null) {
                   // Unlike the directorship check, no fields are excluded here, so any differing
                   // entry counts as a change.
                   if (!dataStruct.isDataMatch(hmrcOEI?.dataStruct)) {
                       didSomething = true
                   }
                }
            }

            if (displayControl.showMatching() || didSomething) {
                TitleMedium("Other Employment Income")

                val oldVal = hmrcOEI?.entries ?: emptySet()
                val newVal = dataOEI?.entries ?: emptySet()

                SourceComparisonRows("", oldVal, newVal, displayControl)
            }
        } else {
            TitleMedium("Other Employment Income")
            Text("No Other Employment Income has been declared")
        }
    }
}
