package unnamed

/**
 * The session that the app model holds; so far only [ProductKey], which the fraud-prevention
 * headers name the program's version by.
 */
class SessionManager {
    object ProductKey {
        /** The program's version, sent in Gov-Vendor-Version. */
        fun value(): String = "1.0.0"
    }
}
