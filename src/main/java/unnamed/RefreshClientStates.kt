/*
 * Waits the given delay, then for each client reloads NI and VAT states where the matching signup
 * has authority, saves changed clients and shifts the owner's pending list.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import uk.co.norviria.pcitsabridge.data.ClientSettings
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun refreshClientStates(
  delayMillis: Long,
  clients: List<ClientSettings>,
  owner: ForeignPropertyViewModel,
  account: ActiveAccount,
) {
  try {
    delay(delayMillis.milliseconds)

    clients.forEach { client ->
      var updatedClient: ClientSettings? = null

      if (client.findMtdItSignup()?.hasAuthority == true) {
        owner.loadNiReturns(
          client.keyData,
        ).fold({
          updatedClient = client.copy(niState = it)
        }, {
          owner.showError("Failed to refresh client NI state for ${client.nino} : $it")
        })
      }

      if (client.findMtdVatSignup()?.hasAuthority == true) {
        owner.fetchVatAccountState(
          client.keyData,
        ).fold({
          // Builds on the NI result if one was set, so a client with both authorities keeps both
          // new states.
          updatedClient = (updatedClient ?: client).copy(vatState = it)
          owner.clientRepository().saveClientCheckState(updatedClient, account)
        }, {
          owner.showError("Failed to refresh client VAT state for ${client.vrn} : $it")
        })
      }

      // Saves when either load succeeded; the pending list drops its head for every client,
      // refreshed or not.
      updatedClient?.let { owner.clientRepository().saveClientCheckState(it, account) }
        .also {
          // Remove the processed client from the pending list
          owner.pendingClients.update { it.drop(1) }
        }
    }
  } finally {
    // Clears the pending list even if the delay or a load throws or the coroutine is cancelled.
    owner.pendingClients.value = emptyList()
  }
}
