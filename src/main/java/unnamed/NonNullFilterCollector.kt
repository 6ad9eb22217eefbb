/*
 * Forwards only non-null sessions to the wrapped collector and silently drops null emissions.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class NonNullFilterCollector(private val collector: FlowCollector<UserSession?>) : FlowCollector<UserSession?> {
  override suspend fun emit(value: UserSession?) {
    if (value != null) {
      collector.emit(value)
    }
  }

}
