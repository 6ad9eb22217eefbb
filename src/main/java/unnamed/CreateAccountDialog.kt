/*
 * Shows a modal form for adding an account, either as an individual identified by an NI and/or VAT
 * number or as a tax agent identified by an agent reference number. All field values live in
 * remembered Compose state, and cleaned copies of them feed both the inline error text and the
 * enabled state of the OK button. In test mode the form is replaced by service checkboxes, and OK
 * hands a list of service names or an agent request to the optional test callbacks instead of
 * building AccountSettings. When both an NI and a VAT number are present, OK opens a nested
 * confirmation dialog and account creation waits for its Create button. Every successful path
 * calls onCreateAccount or a test callback first and onDismiss afterwards.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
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
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AgentSettings

/**
 * Custom dialog for creating a new account
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateAccountDialog(
    isTestMode: Boolean,
    onDismiss: () -> Unit,
    onCreateAccount: (AccountSettings) -> Unit,
    onCreateTestAccount: ((List<String>) -> Unit)? = null,
    onCreateTestAgent: (() -> Unit)? = null
) {
    // Raw text of each input field, kept across recompositions; the NI and VAT fields are already
    // filtered as the user types.
    var accountName by remember { mutableStateOf("") }
    var ni by remember { mutableStateOf("") }
    var vat by remember { mutableStateOf("") }
    var agentNumber by remember { mutableStateOf("") }

    // Each cleaned value is recomputed only when its source string changes, because the source is
    // the remember key; validation and the saved account both use these cleaned values, never the
    // raw text.
    val niSanitized = remember(ni) { ni.trim().uppercase() }
    val vatDigits = remember(vat) { vat.filter { it.isDigit() } }
    // Only leading and trailing whitespace is removed and letters are uppercased, so any space
    // typed inside the agent number stays in the value that is validated and saved.
    val agentNoSpaces = remember(agentNumber) { agentNumber.trim().uppercase() }

    // Holds either "individual" or "agent", written only by the two tabs below, and drives which
    // fields, validations and OK branch apply.
    var accountType by remember { mutableStateOf("individual") }
    // Both services start ticked, so a test individual gets both services unless the user unticks
    // one.
    var incomeTax by remember { mutableStateOf(true) }
    var vatChecked by remember { mutableStateOf(true) }

    // Asks for confirmation when both an NI and a VAT number were entered
    var dialogVisible by remember { mutableStateOf(false) }

    // The dialog is built from two slots: actions holds the Cancel/OK row and content holds the
    // form plus the optional confirmation dialog.
    AppDialog.showDialog(
        title = "Create a New Account",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
                horizontalArrangement = Arrangement.End
            ) {
                AppDialog.dialogButton(
                    stringResource(Res.string.cancel),
                    onClick = onDismiss
                )
                // Places a fixed gap between Cancel and OK, which the End arrangement keeps at the
                // right edge.
                Spacer(Modifier.width(24.dp))
                AppDialog.dialogButton(
                    stringResource(Res.string.ok),
                    enabled = if (isTestMode) {
                        // In test mode an agent can always be created, and an individual needs at
                        // least one ticked service; this matches the warning text shown when both
                        // boxes are cleared.
                        accountType == "agent" || incomeTax || vatChecked
                    } else if (accountType == "agent") {
                        // A live agent account needs a non-blank name and an agent number that
                        // passes HmrcValidation.isValidArn.
                        accountName.isNotBlank() && HmrcValidation.isValidArn(agentNoSpaces)
                    } else {
                        // One valid identifier is enough: a valid VAT number enables OK even if
                        // the NI field holds an invalid partial entry.
                        accountName.isNotBlank() &&
                            (HmrcValidation.isValidNino(niSanitized) || HmrcValidation.isValidVatNumber(vatDigits))
                    },
                    onClick = {
                        if (isTestMode) {
                            if (accountType == "agent") {
                                // The safe call means nothing is created when no test agent
                                // callback was supplied, but the dialog still closes below.
                                onCreateTestAgent?.invoke()
                            } else {
                                // Ticking both boxes gives ["mtd-income-tax", "mtd-vat"]; ticking
                                // only VAT gives ["mtd-vat"].
                                val services = buildList {
                                    if (incomeTax) add("mtd-income-tax")
                                    if (vatChecked) add("mtd-vat")
                                }
                                onCreateTestAccount?.invoke(services)
                            }
                            onDismiss()
                        } else if (accountType == "agent") {
                            // An agent account carries only the trimmed name and the agent number;
                            // no NI, VAT or date value is passed.
                            onCreateAccount(
                                AccountSettings(
                                    accountName.trim(),
                                    agent = AgentSettings(agentNoSpaces)
                                )
                            )
                            onDismiss()
                        } else if (niSanitized.isNotEmpty() && vatDigits.isNotEmpty()) {
                            // Only opens the confirmation; onCreateAccount and onDismiss are left
                            // to its Create button, so the form stays open with its values intact.
                            dialogVisible = true
                        } else {
                            // Exactly one of niSanitized and vatDigits is non-empty here, and the
                            // other is passed as an empty string alongside the value from
                            // DateFormatter.currentDate().
                            onCreateAccount(
                                AccountSettings(
                                    accountName.trim(),
                                    niSanitized,
                                    vatDigits,
                                    DateFormatter.currentDate()
                                )
                            )
                            onDismiss()
                        }
                    }
                )
            }
        },
        content = {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The test heading needs both a non-production runtime and test mode;
                    // otherwise the normal heading is shown.
                    if (!RuntimeMode.isProduction() && isTestMode) {
                        SectionTitle("Create a Test Account")
                        Text("Normally you would enter your own NI and VRN or tax agent numbers here, but for \ntesting purposes we have to use the HMRC generated test account details.")
                    } else {
                        SectionTitle("Enter the new Account Details")
                    }

                    // Maps the string state to a tab index, so any value other than "individual"
                    // selects the Tax Agent tab.
                    val selectedTab = if (accountType == "individual") 0 else 1
                    PrimaryTabRow(
                        selectedTabIndex = selectedTab,
                        modifier = Modifier.widthIn(max = 600.dp)
                    ) {
                        Tab(
                            selected = selectedTab == 0,
                            onClick = { accountType = "individual" },
                            text = { Text("Individual") }
                        )
                        Tab(
                            selected = selectedTab == 1,
                            onClick = { accountType = "agent" },
                            text = { Text("Tax Agent") }
                        )
                    }

                    // The same two conditions as the heading choose between the test checkboxes
                    // and the real entry form.
                    if (!RuntimeMode.isProduction() && isTestMode) {
                        if (accountType == "individual") {
                            Column(
                                modifier = Modifier.fillMaxHeight(),
                                verticalArrangement = Arrangement.SpaceAround
                            ) {
                                Text(
                                    "Create an Individual Test Account with:",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(
                                        checked = incomeTax,
                                        onCheckedChange = { incomeTax = it }
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text("NI Number (Income Tax)")
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(
                                        checked = vatChecked,
                                        onCheckedChange = { vatChecked = it }
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text("VRN (VAT)")
                                }
                                // Warns when no service is ticked, which is also the case where OK
                                // is disabled for a test individual.
                                if (!incomeTax && !vatChecked) {
                                    Text(
                                        "Please select at least one service",
                                        color = MaterialTheme.colorScheme.error,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        } else {
                            Text(
                                "Press OK to create a Tax Agent Services account for testing",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    } else {
                        if (accountType == "individual") {
                            Text("for a Tax paying individual or business with an NI and or VAT number")
                        } else {
                            Text("for a Tax Agent Services Account")
                        }
                        // The name is stored untrimmed while typing and trimmed only when the
                        // account is built.
                        OutlinedTextField(
                            value = accountName,
                            onValueChange = { accountName = it },
                            modifier = Modifier.widthIn(min = 320.dp),
                            label = { Text("Account Name") },
                            supportingText = { Text("A name to identify this account") },
                            singleLine = true
                        )

                        if (accountType == "individual") {
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                // Input is cleaned on every keystroke: typing "qq 12 34 56 c"
                                // leaves "QQ123456C", and any character past the ninth is dropped.
                                OutlinedTextField(
                                    value = ni,
                                    onValueChange = { ni = it.filter { ch -> ch.isLetterOrDigit() }.uppercase().take(9) },
                                    modifier = Modifier.widthIn(min = 220.dp),
                                    label = { Text("NI Number") },
                                    placeholder = { Text("QQ123456C") },
                                    supportingText = {
                                        if (ni.isNotEmpty() && !HmrcValidation.isValidNino(niSanitized)) {
                                            // The error appears only once something has been
                                            // typed, so an empty field shows the usage hint
                                            // instead.
                                            Text("Invalid NI number format", color = MaterialTheme.colorScheme.error)
                                        } else {
                                            Text("Required for Income Tax reports")
                                        }
                                    },
                                    isError = ni.isNotEmpty() && !HmrcValidation.isValidNino(niSanitized),
                                    singleLine = true
                                )
                                // Everything except digits is discarded as the user types, and the
                                // field is capped at nine characters.
                                OutlinedTextField(
                                    value = vat,
                                    onValueChange = { vat = it.filter { ch -> ch.isDigit() }.take(9) },
                                    modifier = Modifier.widthIn(min = 220.dp),
                                    label = { Text("VAT Number") },
                                    placeholder = { Text("123456789") },
                                    supportingText = {
                                        if (vat.isNotEmpty() && !HmrcValidation.isValidVatNumber(vatDigits)) {
                                            // An 8-digit entry shows "Invalid VAT number format";
                                            // a 9-digit entry that fails validation shows "Invalid
                                            // VAT number" without the suffix.
                                            Text("Invalid VAT number${if (vatDigits.length != 9) " format" else ""}", color = MaterialTheme.colorScheme.error)
                                        } else {
                                            Text("Required for VAT reports")
                                        }
                                    },
                                    isError = vat.isNotEmpty() && !HmrcValidation.isValidVatNumber(vatDigits),
                                    singleLine = true
                                )
                            }
                        } else {
                            // Unlike the NI and VAT fields, this field stores input unchanged;
                            // cleaning happens only in agentNoSpaces.
                            OutlinedTextField(
                                value = agentNumber,
                                onValueChange = { agentNumber = it },
                                modifier = Modifier.widthIn(min = 320.dp),
                                label = { Text("Agent Reference Number") },
                                placeholder = { Text("XARN1234567") },
                                supportingText = {
                                    if (agentNumber.isNotEmpty() && !HmrcValidation.isValidArn(agentNoSpaces)) {
                                        // The suffix depends only on length: "XARN123" (7
                                        // characters) gives "Invalid Agent number format", while
                                        // an 11-character value that fails isValidArn gives
                                        // "Invalid Agent number".
                                        Text("Invalid Agent number${if (agentNoSpaces.length != 11) " format" else ""}", color = MaterialTheme.colorScheme.error)
                                    } else {
                                        Text("Example: BARN1234567")
                                    }
                                },
                                isError = agentNumber.isNotEmpty() && !HmrcValidation.isValidArn(agentNoSpaces),
                                singleLine = true
                            )
                        }
                    }
                }
            }

            if (dialogVisible) {
                // Drawn inside the content slot while dialogVisible is true; dismissing it or
                // pressing Back only hides it and leaves every field as entered.
                AlertDialog(
                    onDismissRequest = { dialogVisible = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                dialogVisible = false
                                onCreateAccount(
                                    AccountSettings(
                                        accountName.trim(),
                                        niSanitized,
                                        vatDigits,
                                        DateFormatter.currentDate()
                                    )
                                )
                                onDismiss()
                            }
                        ) {
                            // Builds the same AccountSettings as the single-identifier path, with
                            // both identifiers filled, then closes the outer dialog.
                            Text("Create")
                        }
                    },
                    dismissButton = {
                        Button(onClick = { dialogVisible = false }) {
                            Text("Back")
                        }
                    },
                    title = { Text("Confirm Account Details") },
                    text = { Text("You have entered both an NI number and a VAT number. Create the account with both?") }
                )
            }
        }
    )
}
