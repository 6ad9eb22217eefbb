/*
 * Saves each emitted VatAccountState into a copy of the selected client's settings. It saves only
 * when a client and settings exist and the stored state differs, and it sets no timestamp.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.data.VatAccountState

class VatStateCollector(private val owner: ForeignPropertyViewModel) : FlowCollector<VatAccountState> {
  override suspend fun emit(value: VatAccountState) {
    updateVatState(value)
  }

  suspend fun updateVatState(state: VatAccountState) {
    val activeAccount = owner.clientSelection.value ?: return
    val settings = activeAccount.clientSettings ?: return
    if (settings.vatState != state) {
      owner.preferences.saveClientFromSelection(settings.copy(vatState = state), activeAccount)
    }
  }
}
