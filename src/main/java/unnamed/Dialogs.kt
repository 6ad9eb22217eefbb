/*
 * Compose dialogs and menu entries for the main screen: accounts, settings, about, and the ☰ menu.
 * They hold only their own UI state in remember and hand every action to callbacks or the view
 * model, closing through onClose or the expanded flag. AccountsDialog adds its create, delete and
 * sandbox information dialogs on top of the main one while their state is set. SettingsDialog
 * checks the typed window size as it is entered and saves it only when valid.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.WindowParams

/**
 * The accounts: the list with the selected one marked, Select and Delete (with confirmation) for
 * each, Add Account (the create dialog; in test mode it creates a test individual or agent) and
 * the test mode switch with what it means.
 */
@Composable
fun AccountsDialog(
    activeAccountName: String,
    accountNames: List<String>,
    isBusy: StateFlow<Boolean>,
    onClose: () -> Unit,
    onAddAccount: (AccountSettings) -> Unit,
    onSwitchAccount: (String) -> Unit,
    onUpdateAccount: (AccountSettings) -> Unit,
    onSaveAccounts: (List<AccountSettings>) -> Unit,
    onDeleteAccount: (String) -> Unit,
    onSetTestMode: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    isTestMode: Boolean = false,
    onCreateTestAccount: ((List<String>) -> Unit)? = null,
    onCreateTestAgent: (() -> Unit)? = null,
) {
    // While the flow reports busy, Refresh, Add Account, Select, Delete and the test mode switch
    // are all disabled.
    val busy by isBusy.collectAsState()
    var creating by remember { mutableStateOf(false) }
    // Holds the name waiting for delete confirmation; null means no confirmation is shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    var showTestInfo by remember { mutableStateOf(false) }
    AppDialog.showDialog(
        title = "Accounts",
        width = 700.dp,
        height = 600.dp,
        onDismiss = onClose,
        actions = {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                OutlinedButton(onClick = onRefresh, enabled = !busy) { Text("Refresh") }
                Spacer(Modifier.width(16.dp))
                Button(onClick = { creating = true }, enabled = !busy) { Text("Add Account") }
                Spacer(Modifier.width(16.dp))
                Button(onClick = onClose, content = AppScreenSingletons.okButtonLambda)
            }
        },
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("HMRC Sandbox Test Mode", modifier = Modifier.weight(1f))
                IconButton(onClick = { showTestInfo = true }, content = SelectAccountDialogComposables.infoIconLambda)
                Switch(checked = isTestMode, onCheckedChange = onSetTestMode, enabled = !busy)
            }
            // The list below is still laid out when empty, so it keeps its space under this
            // message.
            if (accountNames.isEmpty()) Text("No accounts yet: add one to start.")
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(accountNames) { name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The active account shows "Selected" in place of a Select button but can
                        // still be deleted.
                        val active = name == activeAccountName
                        Text(name, modifier = Modifier.weight(1f), fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                        if (active) Text("Selected", color = MaterialTheme.colorScheme.primary)
                        else TextButton(onClick = { onSwitchAccount(name) }, enabled = !busy) { Text("Select") }
                        IconButton(onClick = { deleting = name }, enabled = !busy, content = SelectAccountDialogComposables.deleteIconLambda)
                    }
                }
            }
        }
    }
    // Closing the create dialog only clears the flag; adding is left to the callbacks passed
    // through.
    if (creating) {
        CreateAccountDialog(isTestMode, { creating = false }, onAddAccount, onCreateTestAccount, onCreateTestAgent)
    }
    deleting?.let { name ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = SelectAccountDialogComposables.confirmDeleteTextLambda,
            text = { Text("Delete the account $name and its settings?") },
            confirmButton = { Button(onClick = { deleting = null; onDeleteAccount(name) }, content = SelectAccountDialogComposables.deleteTextLambda) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = SelectAccountDialogComposables.cancelTextLambda) },
        )
    }
    if (showTestInfo) {
        AlertDialog(
            onDismissRequest = { showTestInfo = false },
            title = SelectAccountDialogComposables.sandboxTitleLambda,
            text = SelectAccountDialogComposables.sandboxDescriptionLambda,
            confirmButton = { Button(onClick = { showTestInfo = false }, content = SelectAccountDialogComposables.okTextLambda) },
        )
    }
}

/** The program's settings: the window's size at the next start, and the fraud prevention header check. */
@Composable
fun SettingsDialog(viewModel: ForeignPropertyViewModel, onClose: () -> Unit) {
    val settings by viewModel.preferences.appSettings.collectAsState()
    // Both fields are seeded once from the saved size, or 1280 by 900, and later changes to
    // settings do not reset them.
    var width by remember { mutableStateOf((settings.windowParams?.width ?: 1280).toString()) }
    var height by remember { mutableStateOf((settings.windowParams?.height ?: 900).toString()) }
    // size is null unless both fields parse and meet 800 by 600: width 1024 with height 500 gives
    // null, and Save stays disabled.
    val size = width.toIntOrNull()?.takeIf { it >= 800 }?.let { w -> height.toIntOrNull()?.takeIf { it >= 600 }?.let { WindowParams(w, it) } }
    AppDialog.showDialog(
        title = "Settings",
        width = 500.dp,
        height = 440.dp,
        onDismiss = onClose,
        actions = {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                AppDialog.dialogButton("Cancel", onClose)
                Spacer(Modifier.width(16.dp))
                AppDialog.dialogButton("Save", {
                    // Only windowParams changes; the rest of the saved settings is copied as it
                    // was read.
                    viewModel.preferences.saveAppSettings(settings.copy(windowParams = size))
                    onClose()
                }, enabled = size != null)
            }
        },
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Window size at the next start (at least 800 by 600)")
            // Non-digit characters are dropped as they are typed, so the text always parses unless
            // it is empty or overflows Int.
            OutlinedTextField(width, { width = it.filter(Char::isDigit) }, label = { Text("Width") }, singleLine = true)
            OutlinedTextField(height, { height = it.filter(Char::isDigit) }, label = { Text("Height") }, singleLine = true)
            // The authority's check of the fraud prevention headers that this program sends; its feedback shows as a message.
            OutlinedButton(onClick = { viewModel.showFPHeaderResults() }) { Text("Check Fraud Prevention Headers") }
        }
    }
}

/**
 * About: the program's version, this device's id and the folder that holds the settings, with a
 * button that asks HMRC for authority over the active account (the Government Gateway sign-in) and
 * one that opens the settings.
 */
@Composable
fun IdDialog(prefsPath: Path, onRequestGWLoad: () -> Unit, onClose: () -> Unit, deviceId: String = "", onOpenSettings: () -> Unit = {}) {
    AppDialog.showDialog(
        title = "About",
        width = 600.dp,
        height = 400.dp,
        onDismiss = onClose,
        actions = {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                OutlinedButton(onClick = onOpenSettings) { Text("Settings") }
                Spacer(Modifier.width(16.dp))
                // The request runs before the dialog closes.
                Button(onClick = { onRequestGWLoad(); onClose() }, content = AboutDialogLambdas.primaryButtonContent)
                Spacer(Modifier.width(16.dp))
                Button(onClick = onClose, content = AboutDialogLambdas.secondaryButtonContent)
            }
        },
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Making Tax Digital for VAT and Income Tax", style = MaterialTheme.typography.titleMedium)
            Text("Version ${SessionManager.ProductKey.value()}")
            // A blank device id hides the line.
            if (deviceId.isNotBlank()) Text("Device id: $deviceId")
            Text("Settings folder: $prefsPath")
        }
    }
}

/** The entries of the menu that the ☰ button opens; each closes the menu before it acts. */
@Composable
fun ColumnScope.renderMenuButtons(
    activeAccount: ActiveAccount?,
    onShowItsaStatus: () -> Unit,
    onResetHMRCAuthority: () -> Unit,
    onAboutClick: (() -> Unit)?,
    onLogout: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Wraps each action so the menu is closed before the action runs.
    fun item(action: () -> Unit): () -> Unit = { expanded.value = false; action() }
    // ITSA Status is listed only when the account has a NINO, and can be used only once it is
    // authorised.
    if (activeAccount != null && activeAccount.nino.isNotBlank()) {
        DropdownMenuItem(text = { Text("ITSA Status") }, onClick = item(onShowItsaStatus), enabled = activeAccount.isAuthorised)
    }
    if (activeAccount != null) {
        DropdownMenuItem(text = { Text("Reset HMRC Authority") }, onClick = item(onResetHMRCAuthority))
    }
    if (onAboutClick != null) DropdownMenuItem(text = { Text("About") }, onClick = item(onAboutClick))
    // Log Out is always listed, with or without an active account.
    DropdownMenuItem(text = { Text("Log Out") }, onClick = item(onLogout))
}
