package unnamed

/**
 * loadFuelPayment stops only on Failure and ignores the other outcomes.
 */
sealed class LookupResult {
    object NoValue : LookupResult()
    data class Failure(val error: Throwable) : LookupResult() {
        val exception: Throwable get() = error
    }
    data class FieldNotFound(private val message: String) : LookupResult()
    object Skipped : LookupResult()
    /** The field already holds a value, so this one was not stored. */
    object AlreadySet : LookupResult()
}
