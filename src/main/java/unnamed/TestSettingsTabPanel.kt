/*
 * Renders a scrollable test panel whose text fields keep their drafts in remembered state. Nothing
 * reaches the callers until a confirmation dialog's OK is pressed. Pressing a form's button only
 * raises its confirm flag. The dialog then reads the same state, trims it, turns blank optional
 * text into null, and builds the status detail or business form for the matching callback. The
 * create-user and refresh buttons call straight through, and both confirmed actions stay disabled
 * while there is no account.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.TestBusiness

/**
 * The Test Settings tab (test mode): new test users through the accounts dialog ([onCreateTestUser]), the
 * test user's ITSA status ([onStatusChange]), a test business for the test user ([onCreateTestBusiness])
 * and reading the account's data again ([onRefresh]).
 */
@Composable
fun testSettingsTabPanel(
    session: UserSession?,
    account: ActiveAccount?,
    onCreateTestUser: () -> Unit,
    onStatusChange: (IndividualItsaStatus.StatusDetail) -> Unit,
    onCreateTestBusiness: (BusinessDetailsForm) -> Unit,
    onRefresh: () -> Unit,
) {
    // The status fields start filled with a sample status and reason, while income starts empty,
    // so an untouched income is sent as null.
    var status by remember { mutableStateOf("MTD Mandated") }
    var reason by remember { mutableStateOf("Sign up - return available") }
    var income by remember { mutableStateOf("") }
    // When true the status dialog is shown; its OK, Cancel and dismiss paths all set it back to
    // false.
    var confirmStatus by remember { mutableStateOf(false) }
    // Business type and accounting type start filled; trading name and commencement date start
    // empty and are sent as null unless typed in.
    var typeOfBusiness by remember { mutableStateOf("self-employment") }
    var tradingName by remember { mutableStateOf("") }
    var commencementDate by remember { mutableStateOf("") }
    var accountingType by remember { mutableStateOf("CASH") }
    var confirmBusiness by remember { mutableStateOf(false) }

    // The whole panel scrolls vertically, with 16dp padding and 12dp between sections.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no account the name shows as "-", and the signed-in part is left out entirely when
        // session is null.
        Text("Test user ${account?.displayName() ?: "-"}" + (session?.let { " (signed in as ${it.email})" } ?: ""))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = onCreateTestUser) { Text("Create Test User") }
            Button(onClick = onRefresh) { Text("Refresh") }
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) { TestSettingsTabPanelLambdas.resourceLabelRowLambda(this) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Edits are stored untrimmed; trimming happens only when a confirmation is accepted.
            OutlinedTextField(status, { status = it }, label = TestSettingsTabPanelLambdas.statusLabelLambda, modifier = Modifier.width(220.dp))
            OutlinedTextField(reason, { reason = it }, label = TestSettingsTabPanelLambdas.statusReasonLabelLambda, modifier = Modifier.width(280.dp))
            OutlinedTextField(income, { income = it }, label = TestSettingsTabPanelLambdas.income2YrsPriorLabelLambda,
                placeholder = TestSettingsTabPanelLambdas.zeroAmountLambda, modifier = Modifier.width(180.dp))
        }
        // A whitespace-only status keeps this disabled because isNotBlank ignores spaces; reason
        // and income never affect it.
        Button(onClick = { confirmStatus = true }, enabled = account != null && status.isNotBlank()) {
            TestSettingsTabPanelLambdas.updateTestUserLabelLambda(this)
        }
        HorizontalDivider()
        Text("Test Business", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(typeOfBusiness, { typeOfBusiness = it }, label = { Text("Type of Business") }, modifier = Modifier.width(220.dp))
            OutlinedTextField(tradingName, { tradingName = it }, label = { Text("Trading Name") }, modifier = Modifier.width(220.dp))
            OutlinedTextField(commencementDate, { commencementDate = it }, label = { Text("Commencement Date") }, modifier = Modifier.width(180.dp))
            OutlinedTextField(accountingType, { accountingType = it }, label = { Text("Accounting Type") }, modifier = Modifier.width(160.dp))
        }
        // Only the business type is required here; the other three fields may be left blank.
        Button(onClick = { confirmBusiness = true }, enabled = account != null && typeOfBusiness.isNotBlank()) { Text("Create Test Business") }
    }

    // Each flag is cleared before its callback runs, so the dialog closes even if the callback
    // throws. The submission time is read when OK is pressed and formatted in UTC with
    // milliseconds and a literal Z.
    if (confirmStatus) {
        AlertDialog(
            onDismissRequest = { confirmStatus = false },
            title = { Row { TestSettingsTabPanelLambdas.updateTestUserLabelLambda(this) } },
            text = { Text("Set the ITSA status of ${account?.nino} for ${account?.taxYear()} to $status ($reason)?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmStatus = false
                    onStatusChange(
                        IndividualItsaStatus.StatusDetail(
                            submittedOn = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now()),
                            status = status.trim(),
                            statusReason = reason.trim().ifEmpty { null },
                            businessIncome2YearsPrior = income.toDoubleOrNull(),
                        )
                    )
                }) { TestSettingsTabPanelLambdas.okButtonLambda(this) }
            },
            dismissButton = { TextButton(onClick = { confirmStatus = false }) { TestSettingsTabPanelLambdas.cancelButtonLambda(this) } },
        )
    }
    // Wraps a TestBusiness in a BusinessDetailsForm. Its trimmed type is always passed, while
    // blank optional fields become null.
    if (confirmBusiness) {
        AlertDialog(
            onDismissRequest = { confirmBusiness = false },
            title = { Text("Create Test Business") },
            text = { Text("Create a $typeOfBusiness business for ${account?.nino}?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmBusiness = false
                    onCreateTestBusiness(
                        BusinessDetailsForm(
                            TestBusiness(
                                typeOfBusiness.trim(),
                                tradingName = tradingName.trim().ifEmpty { null },
                                commencementDate = commencementDate.trim().ifEmpty { null },
                                accountingType = accountingType.trim().ifEmpty { null },
                            )
                        )
                    )
                }) { TestSettingsTabPanelLambdas.secondOkButtonLambda(this) }
            },
            dismissButton = { TextButton(onClick = { confirmBusiness = false }) { TestSettingsTabPanelLambdas.secondCancelButtonLambda(this) } },
        )
    }
}
