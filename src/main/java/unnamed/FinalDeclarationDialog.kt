package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

/**
 * The final declaration of a tax year: the obligation, the latest intent-to-finalise calculation of
 * the year that is declared, and Submit, which sends the declaration only once the legal
 * declaration is agreed to.
 */
@Composable
fun FinalDeclarationDialog(
    viewModel: ForeignPropertyViewModel,
    obligation: FinalDeclarationObligations.Obligation,
    onClose: () -> Unit,
) {
    val account = viewModel.clientSelection.collectAsState().value ?: return
    val calculations = viewModel.taxCalculations.collectAsState()
    val progress = viewModel.submissionStates.collectAsState(SubmissionState.Pending(viewModel.isSessionActive))
    val calculation = calculations.value?.calculations.orEmpty()
        .filter { it.calculationType == "intent-to-finalise" && it.fromDate == obligation.periodStartDate }
        .sortedWith(ItemComparator())
        .firstOrNull()
    showDialog(
        title = "Final Declaration — ${account.displayName()}",
        width = 900.dp,
        height = 700.dp,
        onDismiss = onClose,
        actions = {
            generateSubmitButtonRow(
                calculation?.let { { viewModel.confirmTaxDeclaration(account, obligation.taxYear, it.calculationId) } },
                HmrcValidation.declarationText(account.isAgent(), viewModel.isSessionActive),
                !obligation.fulfilled && progress.value !is SubmissionState.HmrcWait,
                { viewModel.publishCurrentState() },
                onClose,
                "Submit",
                "Agree",
            )
        }
    ) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LabelledValue("NI#", account.nino)
            LabelledValue("Tax Year", obligation.taxYear)
            LabelledValue("Period", obligation.period)
            LabelledValue("Due by", obligation.dueBy)
            LabelledValue("Status", if (obligation.fulfilled) "Declared ${DateFormatter.formatDate(obligation.receivedDate ?: "")}" else "Undeclared")
            if (calculation == null) {
                Text("Trigger an Intent to Finalise tax calculation for ${obligation.taxYear} to declare on it.")
            } else {
                LabelledValue("Calculation", DateFormatter.formatDateTime(calculation.calculationTimestamp))
                LabelledValue("Income Tax", calculation.liabilityAmount?.let { "%.2f".format(it) } ?: "—")
            }
            ResultSection(progress.value)
        }
    }
}
