package unnamed

/**
 * Hands back the account unchanged; the Unit argument is ignored.
 */
internal class UnitPassThrough {
    @Suppress("unused")
    suspend fun invokeTyped(account: ActiveAccount, @Suppress("unused") value: Unit): ActiveAccount = account
}
