/*
 * Pairs two outcomes of parsing charitable-giving data, one from the data side and one from HMRC.
 * From them it derives each struct, each failure message, a match flag and an any-data flag. parse
 * builds such a Result from a BusinessDataStore by mapping every field and then validating the
 * struct.
 */
package unnamed

class CharitableGivingResult(
    private val dataCharitableGivingRes: Result<CharitableGivingStruct>,
    private val hmrcCharitableGivingRes: Result<CharitableGivingStruct>,
) {

    companion object {
        fun parse(store: BusinessDataStore): Result<CharitableGivingStruct> = runCatching {
            val data = store.getDataByType(TaxCategory.CHARITABLE_GIVING).getOrThrow()
            val statement = CharitableGivingStruct()
            val mapper = FieldMapper(statement.struct)

            data.forEach { (k, v) ->
                val result = mapper.map(k, v)
                // One field that fails to map aborts the whole parse, and runCatching returns that
                // error as a failed Result.
                if (result is LookupResult.Failure) {
                    throw result.error
                }
            }

            statement.getValidityError()?.also { throw IllegalArgumentException(it) }
            statement
        }
    }

    val dataCharitableGiving: CharitableGivingStruct?
        get() = dataCharitableGivingRes.getOrNull()
    val hmrcCharitableGiving: CharitableGivingStruct?
        get() = hmrcCharitableGivingRes.getOrNull()

    val dataError: String?
        get() = dataCharitableGivingRes.exceptionOrNull()?.message
    val hmrcError: String?
        get() = hmrcCharitableGivingRes.exceptionOrNull()?.message

    val isDataMatch: Boolean
        get() = dataCharitableGiving?.struct?.isDataMatch(hmrcCharitableGiving?.struct) == true

    val hasAnyData: Boolean
        get() = dataCharitableGiving?.hasData() == true || hmrcCharitableGiving?.hasData() == true
}
