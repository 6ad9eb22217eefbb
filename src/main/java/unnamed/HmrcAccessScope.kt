package unnamed

/**
 * Which HMRC API services are accessible.
 *
 * [failureMessage] is null unless a failure message was reported for the scope check.
 */
data class HmrcAccessScope(
    val agentAccess: Boolean = false,
    val itsaAccess: Boolean = false,
    val vatAccess: Boolean = false,
    val failureMessage: String? = null
)
