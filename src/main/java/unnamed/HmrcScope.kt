package unnamed

/**
 * Enum of HMRC OAuth scopes used in common by this app.
 *
 * @property oauthScopes Space-separated scope string.
 */
enum class HmrcScope(val oauthScopes: String) {
    /**
     * Each entry joins several OAuth scopes with single spaces.
     */
    AGENT("read:sent-invitations read:check-relationship write:sent-invitations write:relationships write:cancel-invitations"),
    ITSA("read:self-assessment write:self-assessment read:self-assessment-assist write:self-assessment-assist"),
    VAT("read:vat write:vat")
}
