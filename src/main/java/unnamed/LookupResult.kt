package unnamed

/**
 * loadFuelPayment stops only on Failure and ignores the other outcomes.
 */
sealed class LookupResult {
    object NoValue : LookupResult()
    data class Failure(val error: Throwable) : LookupResult()
    data class FieldNotFound(private val message: String) : LookupResult()
    object Skipped : LookupResult()
}
