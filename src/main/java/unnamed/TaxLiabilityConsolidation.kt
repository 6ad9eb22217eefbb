/*
 * Loads tax liability adjustment values selected only by form type, not by business, into a model
 * backed by a named DataStruct. Loading fails on the first value the struct rejects or when its
 * validity check returns a message. The model reads fields straight from the struct and exposes
 * the nested carry-back losses struct through a small wrapper.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

class TaxLiabilityConsolidation {
    companion object Consolidator {
        fun consolidateTaxLiability(dataStore: BusinessDataStore): Result<TaxLiabilityAdjustments> {
            return dataStore.getSecondaryValuesByType(FormDataType.TAX_LIABILITY_ADJUSTMENTS).mapCatching {
                TaxLiabilityAdjustments().apply {
                    it.forEach { (key, data) ->
                        addDataValue(
                            key, data
                                    ).run {
                            // Returns from consolidateTaxLiability directly, so validate is not
                            // reached for a rejected value.
                            if (this is LookupResult.Failure) return Result.failure(this.error)
                        }
                    }
                    // A non-null message becomes IllegalArgumentException, which mapCatching turns
                    // into a failure.
                    validate()?.let { throw IllegalArgumentException(it) }
                }
            }
        }
    }

    class TaxLiabilityAdjustments (val dataStruct: DataStruct =
                                        DataStructCatalog.dataStructNamed("TaxLiabilityAdjustments")
    ){
        val submittedOn: String get() = getStringValue("submittedOn")
        /**
         * An empty submittedOn gives "undeclared"; any other value goes through
         * DateFormatter.format.
         */
        val submittedOnOrUndeclared: String get() = submittedOn.let { if(it.length > 0) DateFormatter.format(it) else "undeclared" }
        /**
         * Null when the value is absent or is not a DataStructValue; a new wrapper is built on
         * each call.
         */
        fun carryBackLossesDecrease() = (dataStruct.getDataValue("carryBackLossesDecrease") as? DataStructValue)?.dataStruct?.let {
            CarryBackLossesDecrease(it)
        }

        fun validate() = dataStruct.validityCheck()

        fun getStringValue(dataName: String): String
        {
            return dataStruct.getStringValue(dataName)
        }

        /**
         * Returns the LookupResult instead of throwing, so callers must check for Failure.
         */
        fun addDataValue(dataName: String, value: DataValue): LookupResult {
            return dataStruct.tryAddDataValue(dataName, value)
        }

        class CarryBackLossesDecrease (private val dataStruct: DataStruct){
            fun entries() = dataStruct.dataEntries
        }
    }
}
