/*
 * Builds UK property submission models for quarterly updates, the annual summary and BSAS
 * adjustments from values held in a BusinessDataStore. Each function loads one TaxCategory and
 * copies names and values into a new model through addDataValue. Inside mapCatching, a failed
 * lookup or validation becomes a failed Result instead of escaping as an exception. Each function
 * then trims an expenses or allowances block: when the block holds more fields than are kept, a
 * fresh block with only the kept fields replaces it under its ukProperty path.
 */
package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary

class UkpSubmissionConsolidator {

    companion object {

        /**
         * Builds one quarter's PropertyPeriod. The entry whose period index matches quarter sets
         * the column that later entries read, and its cell gives the fromdate and todate pair
         * through buildPeriodPair. Every entry then adds its value at the current column under its
         * own name. A failed Result from the store passes straight through.
         */
        fun consolidateQuarterlyUpdates(store: BusinessDataStore,
                                        businessSummary: BusinessSummary,
                                        quarter: Int,
                                        periodFrom: String,
                                        periodTo: String,
                                        inclusive: Boolean
        ): Result<PropertyPeriod> {

            return store.loadBusinessData(businessSummary, TaxCategory.QUARTERLY_UPDATES).mapCatching { periods ->
                var index: Int = 1

                val quarterlyUpdates = PropertyPeriod()


                periods.forEach { (quarterUpdateName, data) ->

                    val quarterIndex = QuarterPeriods.findPeriodIndex(quarterUpdateName, data, quarter)
                    if (quarterIndex != null) {
                        // This index persists across iterations. Rows after a period match read
                        // their value at the matched index. Rows before any match read index 1, so
                        // the order of entries in periods matters.
                        index = quarterIndex
                        // A matched index that holds a null cell is treated as bad input and fails
                        // the whole Result.
                        val cell = data[quarterIndex] ?:
                            throw IllegalArgumentException("No value found for quarter $quarterIndex")

                        val (fromDate, toDate) = QuarterPeriods.buildPeriodPair(periodFrom, periodTo, inclusive, cell)

                        quarterlyUpdates.addDataValue("fromdate", fromDate)
                        quarterlyUpdates.addDataValue("todate", toDate)
                    }

                    // Entries too short for the current index are skipped silently, because
                    // getOrNull returns null past the end; only a failed addDataValue stops the
                    // loop.
                    data.getOrNull(index)?.let { value ->
                        val added = quarterlyUpdates.addDataValue(quarterUpdateName, value)
                        if (added is LookupResult.Failure) throw added.exception
                    }
                }

                // Here validate reports missing fields as a string, and an empty string means the
                // period is complete.
                val missingFields = quarterlyUpdates.validate()
                if (missingFields.isNotEmpty()) {
                    throw IllegalArgumentException(missingFields)
                }

                // Counts how many of checkedFields are already in the expenses block, so the count
                // can be set against the block's total size below.
                var numberOfFieldsFound = 0
                PropertyPeriod.checkedFields.forEach {
                    if (quarterlyUpdates.getExpenses()?.data?.getDataValue(it) != null) {
                        numberOfFieldsFound++
                    }
                }

                if (quarterlyUpdates.hasConsolidatedExpenses()) {   // one consolidated cost, so more than hmrc cost fields
                    // Rebuilds only when the block holds fields outside checkedFields. For
                    // example, 4 fields of which 1 is checked gives 4 > 1, so the other 3 are
                    // dropped and only the checked values are copied back.
                    if (quarterlyUpdates.getExpenses()?.data?.fieldValues?.map?.size ?: 0 > numberOfFieldsFound) {
                        Log.i { "Consolidating UKP Submission data" }

                        val expenses = PropertyPeriod.PropertyExpenses()
                        PropertyPeriod.checkedFields.forEach {
                            quarterlyUpdates.getDataValue(it)?.let{ value  ->
                                expenses.addDataValue(it, value)
                            }
                        }
                        quarterlyUpdates.ukProperty?.replaceDataStruct("ukProperty.expenses", expenses.data)
                    }
                }

                quarterlyUpdates
            }
        }

        /**
         * Builds the annual allowances and adjustments model from the store's secondary name and
         * value pairs, failing on the first rejected value or on any validation error.
         */
        fun consolidateAnnualSummary(store: BusinessDataStore,
                                     businessSummary: BusinessSummary
        ): Result<UkPropertyAllowAndAdjust> {

            return store.getSecondaryValues(businessSummary, TaxCategory.ANNUAL_SUMMARY).mapCatching{ values ->

                val allowAndAdjust = UkPropertyAllowAndAdjust()
                values.forEach { entry ->
                    val added = allowAndAdjust.addDataValue(entry.first, entry.second)
                    if (added is LookupResult.Failure) throw added.exception
                }

                val errors = allowAndAdjust.validate()
                // In this model validate signals success with null, not with an empty string as in
                // the quarterly path.
                if (errors != null) {
                    throw IllegalArgumentException(errors)
                }


                if (allowAndAdjust.hasSubmittedAllowances) {
                    // With two or more allowance fields, the block is replaced by one that holds
                    // only propertyIncomeAllowance; if that value is absent, the replacement is
                    // empty.
                    if (allowAndAdjust.allowances?.dataStruct?.fieldValues?.map?.size ?: 0 > 1) {
                        Log.i { "Consolidating UKP AAA data" }

                        val allowances = UkPropertyAllowAndAdjust.Allowances()
                        allowAndAdjust.getDataValue("propertyIncomeAllowance")?.let{ value  ->
                            allowances.addDataValue("propertyIncomeAllowance", value)
                        }
                        allowAndAdjust.dataStruct.getDataStructOrNull("ukProperty")?.replaceDataStruct("ukProperty.allowances", allowances.dataStruct)
                    }
                }
                allowAndAdjust
            }
        }

        /**
         * Follows the same pattern for the BSAS adjustments of processData.business but has no
         * validate step; adjustments is created outside mapCatching and filled only inside it.
         */
        fun consolidateBsasData(store: BusinessDataStore,
                                processData: UkpBsasProcessData
        ): Result<UkPropertyAdjustments> {

            val businessSummary = processData.business

            val adjustments = UkPropertyAdjustments()

            return store.getSecondaryValues(businessSummary, TaxCategory.BSAS_DATA).mapCatching{ values ->

                values.forEach { entry ->
                    val added = adjustments.addDataValue(entry.first, entry.second)
                    if (added is LookupResult.Failure) throw added.exception
                }

                if (adjustments.hasExpenses()) {
                    // With two or more expense fields, only consolidatedExpenses is kept; for
                    // example, 3 fields gives 3 > 1, so two are dropped.
                    if (adjustments.getExpenses()?.data?.fieldValues?.map?.size ?: 0 > 1) {
                        Log.i { "Consolidating UKP BSAS Submission data" }

                        val expenses = UkPropertyAdjustments.Expenses()
                        adjustments.getDataValue("consolidatedExpenses")?.let{ value  ->
                            expenses.addDataValue("consolidatedExpenses", value)
                        }
                        adjustments.data.getDataStructOrNull("ukProperty")?.replaceDataStruct("ukProperty.expenses", expenses.data)
                    }
                }
                adjustments
            }
        }
    }
}
