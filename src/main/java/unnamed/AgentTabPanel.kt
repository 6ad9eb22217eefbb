package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.SignupDetail

/**
 * The Agent tab: the agent's clients with each one's state (its services' authority and its
 * obligations as last read), the client to work on, and the manage-client dialog.
 */
@Composable
fun AgentTabPanel(appModel: ForeignPropertyViewModel, activeAccount: ActiveAccount?, isTestMode: Boolean) {
    val clients by appModel.agentClients.collectAsState()
    val refreshing by appModel.pendingClients.collectAsState()
    // The dialog follows the client as kept, so what it shows changes with each answer.
    var managedName by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Agent ${activeAccount?.agentRef.orEmpty()}", style = MaterialTheme.typography.titleMedium)
            Button(onClick = { managedName = "" }) { Text("Add Client") }
            Button(onClick = { appModel.refreshClients() }, enabled = refreshing.isEmpty()) { Text("Refresh Client States") }
        }
        HorizontalDivider()
        if (clients.isNullOrEmpty()) Text("No clients yet.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(clients.orEmpty()) { client ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column(modifier = Modifier.weight(1f)) {
                        val working = client.name == activeAccount?.client?.name
                        Text(client.name + if (working) " (working on)" else "", fontWeight = FontWeight.Bold)
                        Text("NINO ${client.nino.ifBlank { "-" }}, VRN ${client.vrn.ifBlank { "-" }}")
                        Text(if (refreshing.any { it.name == client.name }) "Refreshing..." else clientStateText(client))
                    }
                    OutlinedButton(onClick = { appModel.selectAgentClient(client.name) }) { Text("Work on Client") }
                    OutlinedButton(onClick = { managedName = client.name }) { Text("Manage") }
                }
            }
        }
    }
    managedName?.let { name ->
        ManageClientAccountDialog(appModel, clients.orEmpty().firstOrNull { it.name == name && name.isNotEmpty() }, isTestMode) { managedName = null }
    }
}

/**
 * A client's state as the client list shows it: each service's authority, then its obligations as
 * last read (open ones, and whether one falls due within 30 days).
 */
fun clientStateText(client: ClientSettings): String {
    val incomeTax = client.findMtdItSignup()?.let { signup ->
        val open = client.niState?.bsToIEReturnDetails?.values?.flatten()?.count { it.isOpen }
        "Income Tax ${authorityText(signup)}" + (open?.let { ", $it open" } ?: "") +
            (if (client.niState?.dueInDays(30) == true) ", due within 30 days" else "")
    }
    val vat = client.findMtdVatSignup()?.let { signup ->
        val open = client.vatState?.vatObs?.obligations?.count { it.open }
        "VAT ${authorityText(signup)}" + (open?.let { ", $it open" } ?: "")
    }
    return listOfNotNull(incomeTax, vat).joinToString("; ").ifEmpty { "No services" }
}

private fun authorityText(signup: SignupDetail): String = when {
    signup.hasAuthority -> "authorised"
    signup.mtdClientInfo.isNotBlank() -> "invited"
    else -> "not invited"
}
