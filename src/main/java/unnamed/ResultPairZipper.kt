/*
 * Wraps both Results in a ClaimsDataModel when neither is null; failed Results still pass through.
 */
package unnamed

internal class ResultPairZipper {
    suspend operator fun invoke(source: Result<ClaimsRecord>?, held: Result<ClaimsRecord>?): ClaimsDataModel? {
        if (source == null) return null
        if (held == null) return null
        return ClaimsDataModel(source, held)
    }
}
