/*
 * Sends an agent income tax invitation for a client that has an MTD-IT signup entry, then stores
 * the returned client info back into the client's settings. The updated settings are saved before
 * the client is linked to the agent. On failure only an error is forwarded, and nothing is saved
 * or linked.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings

/** guarded agent ITSA invite completion */
internal class InviteAgentItsaLambda(private val settings: ClientSettings, private val viewModel: ForeignPropertyViewModel, private val agentSettings: AgentSettings, private val account: ActiveAccount) {
    suspend fun runOn(unusedScope: CoroutineScope) {
        // Clients with no MTD-IT signup return here, with no log and no API call.
        val signupDetail = settings.findMtdItSignup() ?: return
        Log.info("Inviting client ${settings.name} as ${signupDetail.agentType}")
        viewModel.api.inviteAgentIncomeTax(agentSettings, settings.nino, signupDetail)
            .onSuccess { clientInfo: String ->
                val signupDetails = settings.signupDetailMap.toMutableMap()
                // The map is copied first, so the original settings keep their old entry; the
                // MTD-IT entry is replaced by a copy that holds the new client info.
                signupDetails["MTD-IT"] = signupDetail.copy(mtdClientInfo = clientInfo)
                val updated = settings.copy(signupDetailMap = signupDetails)
                viewModel.preferences.saveSettings(updated, account)
                viewModel.linkClientToAgent(agentSettings, updated)
            }.onFailure { e: Throwable -> viewModel.forwardError("Failed to post agent ITSA invitation request for '${settings.name}' : $e") }
    }
}
