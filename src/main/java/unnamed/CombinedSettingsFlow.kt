/*
 * Emits the active account to a collector. When disabled, it emits nothing and completes.
 * Otherwise it re-emits whenever the app settings, accounts or loaded clients change. The result
 * is the account named in the app settings, paired with its agent's client, or null if no account
 * matches.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull

class CombinedSettingsFlow constructor(private val manager: AccountManager) : suspend (FlowCollector<ActiveAccount?>, Boolean) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ActiveAccount?>, disabled: Boolean) {
        // Nothing is emitted while disabled
        val combined: Flow<ActiveAccount?> = if (disabled) {
            emptyFlow()
        } else {
            // Nothing is emitted until all three sources have emitted, and filterNotNull holds
            // back clients until they are loaded.
            combine(
                manager.appSettings,
                manager.accounts,
                manager.clients.filterNotNull()
            ) { app, accounts, clients ->
                accounts.find { it.name == app.activeAccountName }
                    ?.let { account ->
                        val client = clients.find { client ->
                            client.name == account.agent?.clientName
                        }

                        // The client is null when the account has no agent or no loaded client has
                        // that name.
                        ActiveAccount(account, client)
                    }
            }
        }

        collector.emitAll(combined)
    }
}
