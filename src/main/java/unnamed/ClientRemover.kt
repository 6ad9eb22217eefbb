/*
 * Removes one client from an account in three ordered steps. It rejects a blank name by emitting
 * an error, then deletes the client's folder, then drops the client from the manager's
 * loaded-clients state.
 */
package unnamed

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings

class ClientRemover(private val client: ClientSettings, private val manager: AccountManager, private val account: AccountSettings) {
    @OptIn(ExperimentalPathApi::class)
    suspend fun runWith(unusedScope: CoroutineScope) {
        if (client.name.isBlank()) {
            ActivityItem.emitError(manager.getEventSink(), "Client name cannot be blank")
            return
        }

        // Remove client file from the local folder
        val clientFolder = manager.clientFolderOf(account, client.name)
        // Without this check, removing a client that has no folder would still try to delete a
        // path that doesn't exist.
        if (clientFolder.exists()) {
            clientFolder.deleteRecursively()
        }

        // Also remove it from the set of loaded clients
        val clients = manager.getClientsState().value.orEmpty()
        // Matching is by name, so every loaded client with that name is removed.
        val newClients = clients.filter { it.name != client.name }
        manager.getClientsState().value = newClients
    }
}
