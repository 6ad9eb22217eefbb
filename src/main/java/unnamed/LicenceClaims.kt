package unnamed

/** What a verified licence token says: the plan's tier and when it ends, in epoch seconds. */
data class LicenceClaims(val tier: String?, val expiresAt: Long) {
    fun isValid(): Boolean = expiresAt > System.currentTimeMillis() / 1000
}
