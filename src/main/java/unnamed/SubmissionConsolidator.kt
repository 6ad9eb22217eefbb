/*
 * Builds submission models from a business data store: a quarterly self-employment period, an
 * annual adjustments state and BSAS adjustments. Each method loads name/value rows from the store,
 * copies every value into a fresh model through addDataValue, and turns a LookupResult.Failure
 * into a failed Result. When a consolidated expenses or allowance figure sits beside other
 * itemised fields, the nested struct is replaced so only that one figure remains. The work runs
 * inside mapCatching, so exceptions thrown there come back as Result.failure rather than escaping.
 */
package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary

class SubmissionConsolidator {
    companion object Consolidator {
        fun consolidateQuarterly(dataStore: BusinessDataStore, summary: BusinessSummary, quarter: Int, startDate: String, endDate: String, inclusive: Boolean): Result<SelfEmploymentPeriod>
        {
           return dataStore.loadBusinessData(summary, FormDataType.QUARTERLY_UPDATES).mapCatching { periods->
                var index = 1
                val period = SelfEmploymentPeriod()

                // Example: rows A (no match), B (match at 3), C (no match) read A's data[1], B's
                // data[3] and C's data[3]; only B writes the period dates.
                periods.forEach { (periodName, data)->
                    val found = QuarterPeriods.findPeriodIndex(
                        rowName = periodName,
                        row = data,
                        quarter = quarter
                                                                   )
                    if(found!=null) {
                        index = found
                        // A missing cell makes requireNotNull throw IllegalArgumentException,
                        // which mapCatching returns as the failure.
                        val cell = requireNotNull(data[index]) { "No value found for quarter ${index}" }
                        // Every matching row writes the start and end dates again, built from the
                        // caller's dates, the keepEnd flag and this row's cell.
                        val periodDates = QuarterPeriods.buildPeriodPair(
                                start = startDate, end = endDate, keepEnd = inclusive, cell
                                                                                                 )
                        period.addDataValue("periodstartdate", periodDates.first)
                        period.addDataValue("periodenddate", periodDates.second)
                    } // found==null -> keep the previous index (initially 1)

                    // Unlike the matching cell above, a row with no entry at the current index is
                    // skipped without error.
                    data.getOrNull(index)?.let { value->
                        period.addDataValue(periodName, value).run {
                           // Throwing inside mapCatching ends the loop at the first rejected value
                           // and fails the whole result.
                           if (this is LookupResult.Failure) {
                               throw (this.error)
                           }
                        }
                    }
                }
                // validate yields a message or null, and runs before consolidation, so it checks
                // the itemised fields as loaded.
                period.validate()?.let  {
                    throw IllegalArgumentException(it)
                }
                // Consolidate expenses if Disallowable Expenses was supplied separately
                if (period.hasConsolidatedExpenses() && (period.periodDisallowableExpenses != null || (period.periodExpenses?.getData()?.fieldValues?.map?.size ?: 0) > 1)) {
                    Log.i {"Consolidating SE Submission data"}
                    // Fresh expenses struct that will hold only the consolidated figure, e.g.
                    // three expense fields collapse to one.
                    val consolidatedExpenses = SelfEmploymentPeriod.PeriodExpenses()
                    // The value is read from period before periodExpenses is replaced.
                    period.getDataValue("consolidatedExpenses")?.let { value ->
                        consolidatedExpenses.addDataValue("consolidatedExpenses", value)
                    }
                    // Replacing the struct drops every other expense field; the disallowable
                    // struct is removed separately on the next line.
                    period.getData().replaceDataStruct(structName = "periodExpenses", newStruct =  consolidatedExpenses.getData())
                    period.removeDataValue("periodDisallowableExpenses")
                }
               // The filled period is returned as the successful value.
               period
            }
        }

        fun consolidateAnnual(dataStore: BusinessDataStore, summary: BusinessSummary): Result<AdjustmentsState>
        {
            // Each value is added in order; a rejected one stops the loop.
            return dataStore.getSecondaryValues(summary, FormDataType.ANNUAL_SUMMARY).mapCatching {values->
                AdjustmentsState().apply {
                    values.forEach { (dataName, value)->
                        addDataValue(
                            dataName, value
                                    ).run {
                            // This return leaves consolidateAnnual itself with the failure,
                            // skipping validate and consolidation.
                            if(this is LookupResult.Failure) return Result.failure(this.error)
                        }
                    }
                    validate()?.let  { throw IllegalArgumentException(it) }

                    // Keep only the trading income allowance when several allowances were supplied
                    if (this.hasAllowances() && ((allowances?.dataStruct?.fieldValues?.map?.size ?: 0) > 1)) {
                        Log.i {"Consolidating SE AAA data"}
                        // Local name shadows the allowances property; the old value is read from
                        // this before the struct is swapped.
                        val allowances = AdjustmentsState.AllowancesGroup()
                        getDataValue("tradingIncomeAllowance")?.let { value ->
                            allowances.addDataValue("tradingIncomeAllowance", value)
                        }
                        // Only when more than one allowance field existed does this run, leaving
                        // tradingIncomeAllowance as the sole entry.
                        this.data.replaceDataStruct(structName = "allowances", newStruct =  allowances.dataStruct)
                    }

                }
            }
        }

        fun consolidateBsas(dataStore: BusinessDataStore, request: BsasRequest): Result<SelfEmploymentAdjustments> {
            return dataStore.getSecondaryValues(
                request.business, FormDataType.BSAS_DATA
            ).mapCatching {
                SelfEmploymentAdjustments().apply {
                    it.forEach { (key, data)->
                        addDataValue(key, data).run {
                            // The else branch keeps the if an expression; a failure is thrown so
                            // mapCatching returns it.
                            if(this is LookupResult.Failure) throw(this.error)
                            else Unit
                        }
                    }

                    // Consolidate expenses if additions were supplied separately
                    if (hasConsolidatedExpenses() && (additions !=  null|| (expenses?.getData()?.fieldValues?.map?.size ?: 0) > 1)) {
                      Log.i {"Consolidating SE BSAS Submission data"}
                    // New expenses struct receiving only consolidatedExpenses, read before the old
                    // struct is replaced.
                    val consolidatedExpenses = SelfEmploymentAdjustments.Expenses()
                    getDataValue("consolidatedExpenses")?.let { value ->
                        consolidatedExpenses.addDataValue("consolidatedExpenses", value)
                    }
                    getData().replaceDataStruct(structName = "expenses", newStruct =  consolidatedExpenses.getData())
                    // Additions are removed so only the consolidated expenses figure is submitted.
                    removeDataValue("additions")
                }
            }
        }
    }
}
}
