/*
 * Wraps a session flow so each collector receives only its non-null values, through
 * NonNullFilterCollector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonNullFilterFlow(private val source: Flow<UserSession?> ) : Flow<UserSession?> {
  override suspend fun collect(collector: FlowCollector<UserSession?>) {
    source
      .collect(NonNullFilterCollector(collector))
  }
}
