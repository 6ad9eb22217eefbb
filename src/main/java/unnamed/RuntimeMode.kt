/*
 * Reports which service is in use by asking AccountManager's live-mode flag.
 */
package unnamed

/** Whether the program works against the tax authority's live service rather than its test service. */
object RuntimeMode {
    fun isProduction(): Boolean = AccountManager.isLiveMode()
}
