/*
 * Holds two foreign-pension load results, one for data and one for HMRC, and exposes their error
 * messages, a struct match check, and whether either side reports pension income. The companion
 * `load` fills a new `ForeignPensionIncome` from FOREIGN_PENSION_INCOME rows through a
 * `FieldMapper`. It then strips the empty pension and contribution lists and validates. Any thrown
 * error becomes a failed `Result`.
 */
package unnamed

data class ForeignPensionDataModel(
    val dataPensions: Result<ForeignPensionIncome>,
    val hmrcPensions: Result<ForeignPensionIncome>
) {
    val dataPensionsError: String?
        get() = dataPensions.exceptionOrNull()?.message

    val hmrcPensionsError: String?
        get() = hmrcPensions.exceptionOrNull()?.message

    /** True when the loaded data struct matches the HMRC one */
    fun isMatched(): Boolean =
        dataPensions.getOrNull()?.dataStruct?.isDataMatch(hmrcPensions.getOrNull()?.dataStruct) ?: false

    /**
     * Checks if either source reports foreign pension data.
     */
    fun hasForeignPension(): Boolean {
        // `== true` treats both a failed result and a null answer as false.
        val dataPension = dataPensions.getOrNull()?.hasAnyPensionIncome() == true
        val hmrcPension = hmrcPensions.getOrNull()?.hasAnyPensionIncome() == true

        // If only one side succeeds and reports a pension, the result is still true.
        return dataPension || hmrcPension
    }

    companion object {
        /**
         * `mapCatching` turns a mapper failure or a validation message into `Result.failure`
         * instead of letting it propagate.
         */
        fun load(store: BusinessDataStore): Result<ForeignPensionIncome> = store
            .getDataByType(TaxCategory.FOREIGN_PENSION_INCOME)
            .mapCatching { rows ->
                ForeignPensionIncome().apply {
                    FieldMapper(this.dataStruct).let { mapper ->
                        rows.forEach {
                            // Each row is passed to `use` as its first and second parts, and the
                            // first `LookupResult.Failure` aborts the load.
                            val result = mapper.use(it.first, it.second)
                            if (result is LookupResult.Failure) {
                                throw result.error
                            }
                        }
                    }

                    // Each list is checked on its own, so an empty `foreignPensions` is removed
                    // even when contributions are present.
                    if (this.foreignPensions.isEmpty()) {
                        this.dataStruct.removeDataValue("foreignPensions")
                    }
                    if (this.overseasPensionContributions.isEmpty()) {
                        this.dataStruct.removeDataValue("overseasPensionContributions")
                    }

                    // A non-null message from `validate` means the struct is invalid.
                    this.validate()?.let { throw IllegalArgumentException(it) }
                }
            }
    }
}
