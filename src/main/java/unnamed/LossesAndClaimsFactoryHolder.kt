/*
 * Builds a LossesAndClaims from a store's secondary values for the summary's losses and claims. It
 * adds each pair, then validates the result, and wraps any failure in a Result.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

class LossesAndClaimsFactoryHolder {
    companion object {
        fun fetchLossesAndClaims(store: BusinessDataStore, summary: BusinessSummary): Result<LossesAndClaims> {
            val valuesResult = store.getSecondaryValues(summary, TaxCategory.LOSSES_AND_CLAIMS)
            return if (valuesResult.isSuccess) {
                try {
                    val list = valuesResult.getOrThrow()
                    val lossesAndClaims = LossesAndClaims()
                    for (pair in list) {
                        // Stops at the first pair that fails to add and returns that error; the
                        // later pairs are skipped.
                        val addResult = lossesAndClaims.addDataValue(pair.first, pair.second)
                        if (addResult is LookupResult.Failure) {
                            return Result.failure(addResult.error)
                        }
                    }
                    // A validation message is thrown here and caught just below, so it reaches the
                    // caller as a failed Result.
                    val validationError = lossesAndClaims.validate()
                    if (validationError != null) {
                        throw IllegalArgumentException(validationError)
                    }
                    Result.success(lossesAndClaims)
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            } else {
                // A failed Result always holds an exception, so the non-null assertion here cannot
                // fail.
                Result.failure(valuesResult.exceptionOrNull()!!)
            }
        }
    }
}
