/*
 * Holds two foreign-income load results, one for data and one for HMRC, and reports their error
 * messages, whether their structs match, and whether either side shows foreign income. The
 * companion `load` reads FOREIGN_INCOME rows from a `BusinessDataStore` and maps each row into a
 * new `ForeignIncomeStruct` through a `FieldMapper`. It then removes an empty unremittable entry
 * and validates the struct, so any failure ends up inside the returned `Result`.
 */
package unnamed

/**
 * `isMatched` returns false when `dataIncomes` failed, because the safe call then yields null and
 * the elvis gives false.
 */
data class ForeignIncomeDataModel(
    val dataIncomes: Result<ForeignIncomeStruct>,
    val hmrcIncomes: Result<ForeignIncomeStruct>
) {
    /**
     * Null when the `Result` succeeded, and also when the stored exception carries no message.
     */
    val dataIncomesError: String?
        get() = dataIncomes.exceptionOrNull()?.message

    val hmrcIncomesError: String?
        get() = hmrcIncomes.exceptionOrNull()?.message

    /** True when the loaded data struct matches the HMRC one */
    fun isMatched(): Boolean =
        dataIncomes.getOrNull()?.struct?.isDataMatch(hmrcIncomes.getOrNull()?.struct) ?: false

    /**
     * Determines if the taxpayer has any foreign income.
     *
     * Returns true if EITHER source reports foreign income.
     */
    fun hasForeignIncome(): Boolean {
        // True if either source has foreign income.
        val hasDataEntry = dataIncomes.getOrNull()?.hasForeignIncome() ?: false
        val hasHmrcEntry = hmrcIncomes.getOrNull()?.hasForeignIncome() ?: false

        // A failed result counts as no foreign income, so one successful side that reports income
        // makes this true.
        return hasDataEntry || hasHmrcEntry
    }

    companion object {
        /**
         * Because this uses `mapCatching`, any exception thrown while mapping or validating
         * becomes a failed `Result`, and a failure from `getDataByType` passes through unchanged.
         */
        fun load(store: BusinessDataStore): Result<ForeignIncomeStruct> = store
            .getDataByType(TaxCategory.FOREIGN_INCOME)
            .mapCatching { rows ->
                ForeignIncomeStruct().apply {
                    FieldMapper(this.struct).let { mapper ->
                        rows.forEach {
                            // The first failing row stops the whole load, so a struct that is only
                            // partly filled is never returned.
                            val result = mapper.use(it.first, it.second)
                            if (result is LookupResult.Failure) {
                                throw result.error
                            }
                        }
                    }

                    // This runs after every row has been mapped, so the empty entry is gone before
                    // the validity check.
                    if (this.getUnremittableIncome().isEmpty()) {
                        this.struct.removeDataValue("unremittableForeignIncome")
                    }

                    getValidityError()?.let {
                        throw IllegalArgumentException(it)
                    }
                }
            }
    }
}
