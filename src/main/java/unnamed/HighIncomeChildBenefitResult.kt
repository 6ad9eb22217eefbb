/*
 * Holds two Results for high income child benefit, one loaded from data and one from hmrc, and
 * compares them. On every read, the getters unwrap each Result into its value or its failure
 * message. The companion loader builds one side from a BusinessDataStore by mapping fields into a
 * fresh structure.
 */
package unnamed

class HighIncomeChildBenefitResult(
    private val dataHighIncomeChildBenefitRes: Result<HighIncomeChildBenefit?>,
    private val hmrcHighIncomeChildBenefitRes: Result<HighIncomeChildBenefit?>
) {
    val dataHighIncomeChildBenefit: HighIncomeChildBenefit?
        get() = dataHighIncomeChildBenefitRes.getOrNull()
    val hmrcHighIncomeChildBenefit: HighIncomeChildBenefit?
        get() = hmrcHighIncomeChildBenefitRes.getOrNull()

    val dataError: String?
        get() = dataHighIncomeChildBenefitRes.exceptionOrNull()?.message
    val hmrcError: String?
        get() = hmrcHighIncomeChildBenefitRes.exceptionOrNull()?.message

    fun isConsistent(): Boolean {
        // Counts as consistent when the data side is null and the hmrc side is null or empty; for
        // example, a failed data load with an empty hmrc record returns true.
        if (dataHighIncomeChildBenefit == null && (hmrcHighIncomeChildBenefit == null || !hmrcHighIncomeChildBenefit!!.hasData()))
            return true

        // Otherwise compares the structures with submittedOn ignored. A null data side with hmrc
        // data present gives null here, which yields false.
        return dataHighIncomeChildBenefit?.dataStruct?.isDataMatch(
            hmrcHighIncomeChildBenefit?.dataStruct,
            listOf("submittedOn")
        ) == true
    }

    fun hasEligibleData(): Boolean {
        if(dataHighIncomeChildBenefit?.hasData()==true) return true
        if(hmrcHighIncomeChildBenefit?.hasData()==true) return true
        return false
    }

    companion object HighIncomeChildBenefitLoader {
        fun fetch(store: BusinessDataStore): Result<HighIncomeChildBenefit?> =

            store.getDataByType(TaxCategory.HIGH_INCOME_CHILD_BENEFIT).fold(
                onSuccess = { data ->
                    runCatching {
                        val childBenefit = HighIncomeChildBenefit()
                        val mapper = FieldMapper(childBenefit.dataStruct)

                        data.forEach { (field, values) ->
                           val result = mapper.mapField(field, values)
                           if (result is LookupResult.Failure) throw result.error
                        }

                            // If no mapped field adds data, the result is a success holding null
                            // rather than an empty object.
                            if(!childBenefit.hasData()) return@runCatching null

                            childBenefit.validate()?.let { throw IllegalArgumentException(it) }

                            childBenefit
                        }
                    },
                onFailure = { error -> Result.failure(error) }
            )

    }
}
