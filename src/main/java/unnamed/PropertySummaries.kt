/*
 * Draws a business tab's header and its end of year panel. PropertyHeader switches between view
 * mode 0 (quarterly) and any other value (end of year) through onSelectViewMode, and opens the
 * detail report when a business detail exists. PropertySummaries lists the accounting type,
 * periods of account, late accounting date rule, losses and claims, and adjustable summaries in a
 * LazyColumn. One dialog state chooses which Change dialog shows below the list. Each dialog
 * resets that state to 0 before passing the new value to its callback. Rows for periods of account
 * and the late rule appear only when their callbacks are given.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import unnamed.BusinessSources.CalculationSummary

/**
 * The head of a business tab: the business, the choice between its quarterly view (0) and its end
 * of year view (1), and the button that opens the business detail report.
 */
@Composable
fun PropertyHeader(
    selectedViewMode: Int,
    formIdDesc: String,
    businessDetailEx: BusinessDetailExtended?,
    onSelectViewMode: (Int) -> Unit,
    onShowViewDetail: () -> Unit,
) {
    // Null until the extended detail is loaded; the business id line and the detail button depend
    // on it.
    val detail = businessDetailEx?.businessDetail
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // An empty trading name becomes null and is dropped, so the title is "Form" rather
            // than "Form : ", while a named business reads "Form : Shop".
            TitleLarge(listOfNotNull(formIdDesc, detail?.tradingName?.ifEmpty { null }).joinToString(" : "))
            // Reached only when detail is non-null, so businessDetailEx is non-null as well.
            if (detail != null) StatusText("${detail.businessId}   Accounting type: ${businessDetailEx.accountingType}")
        }
        // Only 0 selects the quarterly button; any other value, such as 2, fills End of Year.
        ViewModeButton(selectedViewMode == 0, { onSelectViewMode(0) }, BusinessTitleCardSingletons.subtitleLambda)
        Spacer(Modifier.width(12.dp))
        ViewModeButton(selectedViewMode != 0, { onSelectViewMode(1) }) { Text("End of Year") }
        Spacer(Modifier.width(12.dp))
        // The detail report cannot open until the business detail exists.
        OutlinedButton(onClick = onShowViewDetail, enabled = detail != null, content = BusinessTitleCardSingletons.titleLambda)
    }
}

@Composable
private fun ViewModeButton(selected: Boolean, onClick: () -> Unit, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // The selected mode gets a filled button and the other an outlined one, with the same content
    // and click.
    if (selected) Button(onClick = onClick, content = content) else OutlinedButton(onClick = onClick, content = content)
}

/** The end of year view of a business. */
object PropertySummaries {
    /**
     * Draws only the End of Year title.
     */
    @Composable
    fun Content() = TitleLarge("End of Year")
}

/**
 * The end of year view of a business: its accounting type, periods of account and late accounting
 * date rule (each with its Change dialog where a callback is given), its losses and claims, and its
 * business source adjustable summaries. Claims and summaries wait for the last quarterly update.
 */
@Composable
fun PropertySummaries(
    businessDetailEx: BusinessDetailExtended?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<CalculationSummary>,
    onChangeAccountingType: (String) -> Unit,
    fnShowEOPS: () -> Unit,
    fnShowBanner: () -> Unit,
    lastReturnFulfilled: Boolean,
    onCreateNewLossAndClaims: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectAdjustableSummary: (CalculationSummary?) -> Unit,
    onChangePeriodsOfAccount: ((PeriodsOfAccount) -> Unit)? = null,
    onChangeLateAccountingDateRule: ((String) -> Unit)? = null,
) {
    // 0 shows no dialog, 1 the accounting type dialog, 2 periods of account, 3 the late accounting
    // date rule.
    val dialog = remember { mutableStateOf(0) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = EndOfYearPanelLambdas.lazyItemLambda)
        item {
            // Enabled once the business detail exists; the value shows blank until then.
            SummaryRow("Accounting type", businessDetailEx?.accountingType ?: "", businessDetailEx != null, { dialog.value = 1 }, EndOfYearPanelLambdas.changeAccountingTypeLambda)
        }
        // Without this callback, the row is not added and dialog 2 can never open.
        if (onChangePeriodsOfAccount != null) item {
            val dates = businessDetailEx?.periodsOfAccount?.periodsOfAccountDates.orEmpty()
            // One line per period, formatted by DateFormatter; "None" when the list is empty or
            // missing.
            SummaryRow("Periods of account", dates.joinToString("\n") { DateFormatter.formatPeriod(it.startDate, it.endDate) }.ifEmpty { "None" },
                businessDetailEx != null, { dialog.value = 2 }, EndOfYearPanelLambdas.changePeriodsOfAccountLambda)
        }
        if (onChangeLateAccountingDateRule != null) item {
            val rule = businessDetailEx?.lateAcDateRule
            // For example, eligible but not disapplied reads "Eligible, applies". Change is
            // enabled only when a rule is held.
            SummaryRow("Late accounting date rule",
                if (rule == null) "" else "${if (rule.eligible) "Eligible" else "Not eligible"}, ${if (rule.disapply) "disapplied" else "applies"}",
                rule != null, { dialog.value = 3 }, EndOfYearPanelLambdas.changeLateAccountingDateRuleLambda)
        }
        item {
            // Creating or changing claims waits for the last quarterly update; the button text
            // follows whether claims exist.
            SummaryRow("Losses and claims", lossesAndClaims?.submittedOnLabel ?: "None", lastReturnFulfilled, onCreateNewLossAndClaims) {
                Text(if (lossesAndClaims == null) "Create" else "Change")
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Business Source Adjustable Summaries", Modifier.weight(1f))
                // New summaries are gated by the same last-update flag as claims.
                Button(onClick = onTriggerAdjustableSummary, enabled = lastReturnFulfilled, modifier = Modifier.width(200.dp), content = EndOfYearPanelLambdas.newSummaryLambda)
            }
        }
        // Each summary is its own clickable line that passes that summary to the selection
        // callback.
        bsaSummaries.forEach { summary ->
            item {
                Text("${summary.calculationId}   ${summary.summaryStatus}   requested ${summary.requestedDateTime}",
                    modifier = Modifier.fillMaxWidth().clickable { onSelectAdjustableSummary(summary) }.padding(start = 16.dp, top = 4.dp, bottom = 4.dp))
            }
        }
    }
    // Dialogs sit outside the LazyColumn. Each closes by setting 0 before it calls its callback.
    when (dialog.value) {
        1 -> AccountingTypeDialog(businessDetailEx?.accountingType ?: "", { dialog.value = 0 }) { dialog.value = 0; onChangeAccountingType(it) }
        // The callback is nullable in its type, so ?.invoke guards it even though this state is
        // reachable only when the row exists.
        2 -> PeriodsOfAccountDialog(businessDetailEx?.periodsOfAccount, { dialog.value = 0 }) { dialog.value = 0; onChangePeriodsOfAccount?.invoke(it) }
        // Both buttons act: confirm sends "disapply" and the dismiss button sends "withdraw".
        // Clicking outside only closes.
        3 -> AlertDialog(
            onDismissRequest = { dialog.value = 0 },
            text = EndOfYearPanelLambdas.disapplyLambda,
            confirmButton = { Button(onClick = { dialog.value = 0; onChangeLateAccountingDateRule?.invoke("disapply") }) { Text("Disapply") } },
            dismissButton = { OutlinedButton(onClick = { dialog.value = 0; onChangeLateAccountingDateRule?.invoke("withdraw") }) { Text("Withdraw") } },
        )
    }
}

@Composable
private fun SummaryRow(label: String, value: String, enabled: Boolean, onChange: () -> Unit, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(240.dp))
        Text(value, modifier = Modifier.weight(1f))
        Button(onClick = onChange, enabled = enabled, modifier = Modifier.width(200.dp), content = content)
    }
}

@Composable
private fun AccountingTypeDialog(current: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Starts at the current type; remembered without a key, so the choice lasts while the dialog
    // stays open.
    val choice = remember { mutableStateOf(current) }
    // OK is enabled only for a non-empty type that differs from the current one. There is no
    // dismiss button, so closing goes through onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = EndOfYearPanelLambdas.accountingTypeLambda,
        text = {
            Column {
                // Only these two values can be chosen and sent.
                listOf("CASH", "ACCRUALS").forEach { type ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = choice.value == type, onClick = { choice.value = type })
                        Text(type)
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(choice.value) }, enabled = choice.value.isNotEmpty() && choice.value != current, content = EndOfYearPanelLambdas.okLambda) },
    )
}

@Composable
private fun PeriodsOfAccountDialog(current: PeriodsOfAccount?, onDismiss: () -> Unit, onConfirm: (PeriodsOfAccount) -> Unit) {
    // Copies the current periods as editable start and end string pairs; no periods gives an empty
    // list.
    val rows = remember { mutableStateListOf(*current?.periodsOfAccountDates.orEmpty().map { it.startDate to it.endDate }.toTypedArray()) }
    // Accepts only ISO dates: "2024-04-06" passes, while "" or "06/04/2024" fail.
    fun valid(date: String) = runCatching { LocalDate.parse(date) }.isSuccess
    // OK needs every row valid; an empty list passes and sends a false flag with a null list,
    // while any rows send true and their pairs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Periods of Account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit replaces the whole pair at its index, keeping the other date of the
                // row.
                rows.forEachIndexed { index, (start, end) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(start, { rows[index] = it to end }, Modifier.width(200.dp), label = EndOfYearPanelLambdas.startDateLambda,
                            isError = !valid(start), supportingText = if (valid(start)) null else EndOfYearPanelLambdas.invalidDateLambda)
                        Spacer(Modifier.width(8.dp))
                        OutlinedTextField(end, { rows[index] = start to it }, Modifier.width(200.dp), label = EndOfYearPanelLambdas.endDateLambda,
                            isError = !valid(end), supportingText = if (valid(end)) null else EndOfYearPanelLambdas.invalidDateLambda)
                        Spacer(Modifier.width(8.dp))
                        // Removing a row shifts later indexes down; the fields read their index
                        // afresh on the next composition.
                        OutlinedButton(onClick = { rows.removeAt(index) }, content = EndOfYearPanelLambdas.removeLambda)
                    }
                }
                // A new row starts blank, and so invalid, which disables OK until both dates are
                // filled.
                OutlinedButton(onClick = { rows.add("" to "") }, content = EndOfYearPanelLambdas.addNewPeriodLambda)
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(PeriodsOfAccount(rows.isNotEmpty(), rows.map { (start, end) -> PeriodsOfAccount.PeriodDates(start, end) }.ifEmpty { null })) },
                enabled = rows.all { (start, end) -> valid(start) && valid(end) },
                content = EndOfYearPanelLambdas.okLambda,
            )
        },
    )
}
