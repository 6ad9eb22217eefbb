package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings

/** guarded agent ITSA invite completion */
internal class InviteAgentItsaLambda(private val savedSettings: ClientSettings, private val savedGateway: ForeignPropertyViewModel, private val savedAgentSettings: AgentSettings, private val savedAccount: ActiveAccount) {
    suspend fun runOn(unusedScope: CoroutineScope) {
        val settings = savedSettings
        val gateway = savedGateway
        val agentSettings = savedAgentSettings
        val account = savedAccount
        // Without an MTD-IT signup there is nothing to invite, so this returns without logging or
        // reporting an error.
        val signupDetail = settings.findMtdItSignup() ?: return
        Log.info("Inviting client ${settings.name} as ${signupDetail.agentType}")
        gateway.api.inviteAgentIncomeTax(agentSettings, settings.nino, signupDetail)
            .onSuccess { clientInfo: String ->
                val signupDetails = settings.signupDetailMap.toMutableMap()
                // The client info from the invite is stored on a copy of the map, so the held
                // settings are never changed.
                signupDetails["MTD-IT"] = signupDetail.copy(mtdClientInfo = clientInfo)
                val cs = settings.copy(signupDetailMap = signupDetails)
                gateway.preferences.saveSettings(cs, account)
                // Settings are saved first, and linking then uses the saved copy that carries the
                // new client info.
                gateway.linkClientToAgent(agentSettings, cs)
            }.onFailure { e: Throwable -> gateway.forwardError("Failed to post agent ITSA invitation request for '${settings.name}' : $e") }
    }
}
