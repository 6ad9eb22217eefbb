// Stand-in for the analytics service that the VAT tab reports its screens to: it sends nothing and
// keeps nothing. Not part of the program's own logic; see README, "Stand-ins".
package unnamed

/** Takes the screen views that the program reports and drops them. */
class AnalyticsTracker {
    fun trackScreenView(path: String) {
    }
}
