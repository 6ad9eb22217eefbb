package unnamed

/**
 * Checks a licence token that the user backend hands out on sync. The token is signed by the
 * program's maker, and only the maker's public key and signature scheme can check it; neither is
 * part of this build, so no token verifies. A session without verified claims reads its plan from
 * the user record, which the backend keeps.
 */
object LicenceVerifier {
    fun verifyToken(token: String): LicenceClaims? = null
}
