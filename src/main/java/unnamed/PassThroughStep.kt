/*
 * Gives back the same account it receives, discarding the Unit value.
 */
package unnamed

internal class PassThroughStep {
    @Suppress("unused")
    suspend fun invokeTyped(account: ActiveAccount, @Suppress("unused") value: Unit): ActiveAccount = account
}
