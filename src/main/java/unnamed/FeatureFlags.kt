/*
 * Answers the screens' mode questions by forwarding to AccountManager, except the subscription
 * check, which always returns true.
 */
package unnamed

/** The program's modes as the screens ask for them. */
object FeatureFlags {
    fun isLiveMode(): Boolean = AccountManager.isLiveMode()

    fun isVerbose(): Boolean = AccountManager.isVerbose()

    /** Quarter 4 needs an active subscription in every mode. */
    fun isSubscriptionRequired(): Boolean = true
}
