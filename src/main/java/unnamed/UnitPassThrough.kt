package unnamed

/**
 * Hands back the request unchanged; the Unit argument is ignored.
 */
internal class UnitPassThrough {
    @Suppress("unused")
    suspend fun invokeTyped(request: ActiveAccount, @Suppress("unused") value: Unit): ActiveAccount = request
}
