/*
 * Resets the owner's notice to empty on every emitted session, without reading the session.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ErrorClearCollector(private val owner: ForeignPropertyViewModel) : FlowCollector<UserSession> {
  override suspend fun emit(value: UserSession) {
    clearErrors(value)
  }

  suspend fun clearErrors(session: UserSession) {
    owner.setNotice("")
  }

}
