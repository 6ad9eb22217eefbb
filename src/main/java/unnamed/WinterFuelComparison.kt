/*
 * Holds the data-side and HMRC-side winter fuel payment results and compares them, ignoring the
 * submittedOn and source fields. loadFuelPayment builds one such result from a BusinessDataStore
 * by mapping each key/value line into a fresh FormResult. Mapper failures and form error messages
 * are turned into a failed Result.
 */
package unnamed

class WinterFuelComparison(
    private val dataWinterFuelPaymentRes: Result<FormResult?>,
    private val hmrcWinterFuelPaymentRes: Result<FormResult?>
) {

    fun getDataResult(): FormResult? = dataWinterFuelPaymentRes.getOrNull()
    fun getHmrcResult(): FormResult? = hmrcWinterFuelPaymentRes.getOrNull()

    fun getDataError(): String? = dataWinterFuelPaymentRes.exceptionOrNull()?.message
    fun getHmrcError(): String? = hmrcWinterFuelPaymentRes.exceptionOrNull()?.message

    fun isMatching(): Boolean {
        // When the data result is missing and the HMRC result is missing or unsuccessful, the pair
        // counts as matching; if only the data result is missing, the check below gives false.
        if (getDataResult() == null && getHmrcResult()?.isSuccessful != true) {
            return true
        }
        return getDataResult()?.dataStruct?.isDataMatch(getHmrcResult()?.dataStruct, listOf("submittedOn", "source")) ?: false
    }

    fun hasAnySuccess(): Boolean = (getDataResult()?.isSuccessful ?: false) ||
                                    (getHmrcResult()?.isSuccessful ?: false)

    companion object {
        fun loadFuelPayment(store: BusinessDataStore): Result<FormResult?> {
            val lines = store.getDataByType(TaxCategory.WINTER_FUEL_PAYMENT)
                .getOrElse { return Result.failure(it) }
            return runCatching {
                val doc = FormResult()
                val mapper = FieldMapper(doc.dataStruct)

                lines.forEach { (key, value) ->
                    when (val result = mapper.map(key, value)) {
                        is LookupResult.Failure -> throw result.error
                        is LookupResult.NoValue,
                        is LookupResult.FieldNotFound,
                        is LookupResult.Skipped,
                        is LookupResult.AlreadySet -> Unit
                    }
                }

                // An unsuccessful form gives a successful Result holding null, not a failure;
                // errorMessage is checked only on successful forms.
                if (!doc.isSuccessful) {
                    return@runCatching null
                }
                doc.errorMessage()?.let { throw IllegalArgumentException(it) }
                doc
            }
        }
    }
}
