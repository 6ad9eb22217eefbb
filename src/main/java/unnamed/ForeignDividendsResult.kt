/*
 * Parses foreign-dividend data from a BusinessDataStore and compares the data-side outcome with
 * the HMRC one. parse maps each field into a fresh ForeignDividendsStruct, removes list values
 * left empty, and then validates. Any failure becomes a failed Result, and dataError and hmrcError
 * expose its message.
 */
package unnamed

class ForeignDividendsResult(
    val dataDividends: Result<ForeignDividendsStruct>, val hmrcDividends: Result<ForeignDividendsStruct>,
) {

    companion object {
        fun parse(store: BusinessDataStore): Result<ForeignDividendsStruct> = runCatching {
            val data = store.getDataByType(TaxCategory.FOREIGN_DIVIDENDS).getOrThrow()
            val statement = ForeignDividendsStruct()
            val mapper = FieldMapper(statement.struct)

            data.forEach { (k, v) ->
                val result = mapper.map(k, v)
                if (result is LookupResult.Failure) {
                    throw result.error
                }
            }

            // This removal runs before validation, so getValidityError checks the struct without
            // this value.
            if (statement.foreignDividends.isEmpty()) {
                statement.struct.removeDataValue("foreignDividend")
            }
            if (statement.abroadIncomes.isEmpty()) {
                statement.struct.removeDataValue("dividendIncomeReceivedWhilstAbroad")
            }
            statement.getValidityError()?.also { throw IllegalArgumentException(it) }
            statement
        }
    }

    val matchesSubmission: Boolean
        get() = dataDividends.getOrNull()?.struct?.isDataMatch(
            hmrcDividends.getOrNull()?.struct, listOf("submittedOn")
        ) == true

    val dataError: String?
        get() = dataDividends.exceptionOrNull()?.message
    val hmrcError: String?
        get() = hmrcDividends.exceptionOrNull()?.message

    val hmrcSubmittedOn: String?
        get() = hmrcDividends.getOrNull()?.getSubmittedOn()
    val hasNoEntries: Boolean
        get() = dataDividends.getOrNull()?.isEmpty != false && hmrcDividends.getOrNull()?.isEmpty != false
}
