/*
 * Builds a VatReturn for one VAT obligation from spreadsheet values in a BusinessDataStore. If the
 * store yields VAT_RETURNS columns, they are scanned in order for a row whose start and end dates
 * match the obligation, and box columns are read at that row. Otherwise, named ranges with an
 * optional Q1_ to Q4_ prefix are matched against the obligation dates. Boxes 1, 4, 6 and 7 are
 * required, totals are derived and rounded, and each field's source cell is recorded. Exceptions
 * thrown during the build come back as a failed Result through runCatching.
 */
package unnamed

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn

class VatReturnBuilder {

    companion object {

        /**
         * The box variables start as null and are filled by one of the two branches; if box 1, 4,
         * 6 or 7 is still null afterwards, the build ends with an exception.
         */
        fun buildVatReturn(store: BusinessDataStore, obligation: VatObligations.VatObligation): Result<VatReturn> {

            return runCatching {
                val tableByName = store.tablesByName
                var box1VatDueOnSales: DataValue? = null
                var box2VatDueOnAcquisitionsNI: DataValue? = null
                var box4VatReclaimedOnPurchases: DataValue? = null
                var box6TotalValueOfSales: DataValue? = null
                var box7TotalValueOfPurchases: DataValue? = null
                var box8EUSalesNIOnly: DataValue? = null
                var box9EUAcquisitionsNIOnly: DataValue? = null


                // A failed Result here is not an error; it selects the named-range branch below.
                val listStoreSuccess = store.getDataByType(TaxCategory.VAT_RETURNS)

                if (listStoreSuccess.isSuccess) {
                    val listStore = listStoreSuccess.getOrThrow()

                    // periodMatchOffset holds the row index and start date of the matched period.
                    // periodEndDateMatch becomes non-null once that row's end date also matches,
                    // and from then on later columns are read as box values.
                    var periodMatchOffset: Pair<Int, DateValue>? = null
                    var periodEndDateMatch: DateValue? = null

                    // Column order matters: the start date column must come before the end date
                    // column, which must come before the box columns, because each stage only sees
                    // columns after the previous stage matched.
                    for ((name, column) in listStore) {

                        if (NameMatcher.namesMatch(name, "periodStartDate")) {
                            // Once match is found, we need to find the other entries for the same period
                            if (periodEndDateMatch != null)
                                // A second start date column after a full match stops the scan, so
                                // box columns beyond it are ignored.
                                break

                            // Takes the first non-null cell whose date text equals
                            // obligation.start. Each non-matching cell resets the offset, so after
                            // the loop the offset is either a match or null.
                            for ((i, v) in column.withIndex()) {
                                if (v != null) {
                                    // Get period start date
                                    periodMatchOffset = Pair(i, if (v is NumericCell) {
                                        // Numeric cells are rebuilt as dates from their string
                                        // form, keeping the sheet name and cell reference.
                                        DateValue(v.toString(), v.sheetName, v.cellRef)
                                    } else {
                                        DateValue(v)
                                    })

                                    if (periodMatchOffset!!.second.toString() == obligation.start) {
                                        break
                                    }
                                    periodMatchOffset = null
                                }
                            }

                        }

                        if (periodMatchOffset != null) {
                            // Reads this column at the matched row; a column shorter than that row
                            // contributes nothing.
                            column.getOrNull(periodMatchOffset!!.first)?.let { value ->
                                if (periodEndDateMatch == null) {
                                    // Found a match
                                    if (NameMatcher.namesMatch(name, "periodEndDate")) {
                                        periodEndDateMatch = if (value is NumericCell) {
                                            DateValue(value.toString(), value.sheetName, value.cellRef)
                                        } else {
                                            DateValue(value)
                                        }
                                    }
                                    // Match end date
                                    if (periodEndDateMatch.toString() == obligation.end) {

                                    } else {
                                        // Any column that is not a matching end date leaves the
                                        // end match null. This includes the start date column
                                        // itself, whose own cell passes through here right after
                                        // the scan.
                                        periodEndDateMatch = null
                                    }
                                } else {
                                    // now check name against all the fields required and if a match, get value

                                    // box1VatDueOnSales
                                     if (NameMatcher.namesMatch(name, "box1VatDueOnSales")) {
                                        // Each box value is converted with asDouble and keeps its
                                        // sheet name and cell reference for the source map; if two
                                        // columns share a name, the later one wins.
                                        box1VatDueOnSales = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }

                                    // box2VatDueOnAcquisitionsNI
                                    else if (NameMatcher.namesMatch(name, "box2VatDueOnAcquisitionsNI")) {
                                        box2VatDueOnAcquisitionsNI = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }

                                    // box4VatReclaimedOnPurchases
                                    else if (NameMatcher.namesMatch(name, "box4VatReclaimedOnPurchases")) {
                                        box4VatReclaimedOnPurchases = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }
                                    // box6TotalValueOfSales
                                    else if (NameMatcher.namesMatch(name, "box6TotalValueOfSales")) {
                                        box6TotalValueOfSales = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }

                                    // box7TotalValueOfPurchases
                                    else if (NameMatcher.namesMatch(name, "box7TotalValueOfPurchases")) {
                                        box7TotalValueOfPurchases = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }

                                    // box8EUSalesNIOnly
                                    else if (NameMatcher.namesMatch(name, "box8EUSalesNIOnly")) {
                                        box8EUSalesNIOnly = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }

                                    // box9EUAcquisitionsNIOnly
                                    else if (NameMatcher.namesMatch(name, "box9EUAcquisitionsNIOnly")) {
                                        box9EUAcquisitionsNIOnly = DoubleValue(value.asDouble(), value.sheetName, value.cellRef)
                                    }
                                }
                            }
                        }
                    }

                    if (periodEndDateMatch == null) {
                        // Reached when no start column held obligation.start, or when that row's
                        // end date differed from obligation.end.
                        throw Exception("\n\nNo matching VAT data found for period ${DateRangeFormatter.getDateRangeFormatted(obligation.start, obligation.end)}")
                    }
                }

                // Range names per period; boxes 2, 8 and 9 are optional
                else
                {
                    // Prefixes are tried in order, and the first whose start and end ranges both
                    // equal the obligation dates wins; the empty prefix covers unprefixed names.
                    // For example, a match on Q2_VAT_PERIOD_START and Q2_VAT_PERIOD_END reads
                    // Q2_VAT_BOX1 and the other boxes.
                    val prefixes: List<String> = listOf("Q1_", "Q2_", "Q3_", "Q4_", "")
                    val startTag = "VAT_PERIOD_START"
                    val endTag = "VAT_PERIOD_END"
                    val prefixMatch: String? = prefixes.find { prefix ->

                        tableByName[prefix + startTag]?.toString() == obligation.start
                                && tableByName[prefix + endTag]?.toString() == obligation.end
                    }

                    if (prefixMatch == null)
                    {
                        // Without a match, the error depends on which names exist. If no name
                        // contains VAT_ at all, nothing is thrown here, and the box 1 check below
                        // reports the problem instead.
                        val hasAnyVatName = tableByName.keys.any { it.contains("VAT_") }

                        if (hasAnyVatName) {
                            val hasAnyStartName = tableByName.keys.any { it.contains(startTag) }

                            // Both period tags being present means the ranges exist but hold other
                            // dates.
                            if (hasAnyStartName && tableByName.keys.any { it.contains(endTag) }) {
                                throw Exception("\n\nNo matching VAT data found for period ${DateRangeFormatter.getDateRangeFormatted(obligation.start, obligation.end)}")
                            }

                            // The message suggests the Qn_ prefix when some name contains _VAT,
                            // and no prefix otherwise.
                            val proposedPrefix = if (tableByName.keys.any { it.contains("_VAT") }) "Qn_" else ""

                            throw Exception("""
                                No range names are present for the VAT data period.
                                
                                If you are migrating from 100PcVatFreeBridge range names, then you must add
                                ${proposedPrefix}${startTag} and ${proposedPrefix}${endTag} range names to your data source file
                                or use the 100PcMTD MTD_VAT template
                                """.trimIndent()
                            )
                        }
                    }
                    else
                    {
                        // OK. Prefix was found. Set data into the columns to be matched
                        box1VatDueOnSales = tableByName[prefixMatch + "VAT_BOX1"]
                        // Boxes 2, 8 and 9 may be absent and stay null; the required boxes are
                        // checked right after this branch.
                        box2VatDueOnAcquisitionsNI = tableByName[prefixMatch + "VAT_BOX2"]
                        box4VatReclaimedOnPurchases = tableByName[prefixMatch + "VAT_BOX4"]
                        box6TotalValueOfSales = tableByName[prefixMatch + "VAT_BOX6"]
                        box7TotalValueOfPurchases = tableByName[prefixMatch + "VAT_BOX7"]
                        box8EUSalesNIOnly = tableByName[prefixMatch + "VAT_BOX8"]
                        box9EUAcquisitionsNIOnly = tableByName[prefixMatch + "VAT_BOX9"]
                    }
                }

                // Only boxes 1, 4, 6 and 7 are mandatory; a missing optional box counts as 0.0
                // below and gets no source map entry.
                if (box1VatDueOnSales == null) throw Exception("Box 1 VAT due on sales not found")
                if (box4VatReclaimedOnPurchases == null) throw Exception("Box 4 VAT reclaimed on purchases not found")
                if (box6TotalValueOfSales == null) throw Exception("Box 6 Total value sales not found")
                if (box7TotalValueOfPurchases  == null) throw Exception("Box 7 Total value purchases not found")


                val periodKey = obligation.periodKey
                val vatDueSales = box1VatDueOnSales!!.asDouble()
                val vatDueAcquisitionsNI = box2VatDueOnAcquisitionsNI?.asDouble() ?: 0.0
                // Box 1 plus box 2, rounded below to give totalVatDue.
                val unroundedTotalVatDue = box1VatDueOnSales!!.asDouble() + (box2VatDueOnAcquisitionsNI?.asDouble() ?: 0.0)
                // Rounding goes through the Double's string form so BigDecimal sees the decimal
                // digits, then rounds half-up to 2 places; for example, 100.125 plus 0.0 gives
                // 100.13. vatDueSales itself is left unrounded.
                val totalVatDue = BigDecimal(unroundedTotalVatDue.toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
                val vatReclaimedCurrPeriod = box4VatReclaimedOnPurchases!!.asDouble()
                // Box 5 is box 3 less box 4 with the sign dropped: box 3 of 50.00 and box 4 of 80.00
                // give 30.0.
                val netVatDue = BigDecimal(abs(totalVatDue - box4VatReclaimedOnPurchases!!.asDouble()).toString())
                        .setScale(2, RoundingMode.HALF_UP).toDouble()
                // Value boxes 6 to 9 are floored to whole units, so 1234.99 becomes 1234.0 and
                // -10.5 becomes -11.0.
                val totalValueSalesExVat = floor(box6TotalValueOfSales!!.asDouble())
                val totalValuePurchasesExVat = floor(box7TotalValueOfPurchases!!.asDouble())
                val totalValueGoodsSuppliedExVat = floor(box8EUSalesNIOnly?.asDouble() ?: 0.0)
                val totalAcquisitionsExVat = floor(box9EUAcquisitionsNIOnly?.asDouble() ?: 0.0)
                // Every return built here is marked finalised.
                val finalised = true

                val result = VatReturn(periodKey, vatDueSales, vatDueAcquisitionsNI, totalVatDue, vatReclaimedCurrPeriod, netVatDue,
                        totalValueSalesExVat, totalValuePurchasesExVat, totalValueGoodsSuppliedExVat, totalAcquisitionsExVat, finalised)

                // The source map records where each field came from: periodKey under HMRC, derived
                // totals as Calculated, and read boxes by their cell reference and sheet name.
                result.addSourceMap("periodKey", "", "HMRC")
                result.addSourceMap("vatDueSales", box1VatDueOnSales!!.cellRef, box1VatDueOnSales!!.sheetName)
                // An optional box gets a source entry only when a value was found for it.
                if (box2VatDueOnAcquisitionsNI != null) {
                    result.addSourceMap("vatDueAcquisitions", box2VatDueOnAcquisitionsNI!!.cellRef, box2VatDueOnAcquisitionsNI!!.sheetName)
                }
                result.addSourceMap("totalVatDue", "", "Calculated")
                result.addSourceMap("vatReclaimedCurrPeriod", box4VatReclaimedOnPurchases!!.cellRef, box4VatReclaimedOnPurchases!!.sheetName)
                result.addSourceMap("netVatDue", "", "Calculated")
                result.addSourceMap("totalValueSales", box6TotalValueOfSales!!.cellRef, box6TotalValueOfSales!!.sheetName)
                result.addSourceMap("totalValuePurchases", box7TotalValueOfPurchases!!.cellRef, box7TotalValueOfPurchases!!.sheetName)
                if (box8EUSalesNIOnly != null) {
                    result.addSourceMap("totalValueGoodsSuppliedExVAT", box8EUSalesNIOnly!!.cellRef, box8EUSalesNIOnly!!.sheetName)
                }
                if (box9EUAcquisitionsNIOnly != null) {
                    result.addSourceMap("totalAcquisitionsExVAT", box9EUAcquisitionsNIOnly!!.cellRef, box9EUAcquisitionsNIOnly!!.sheetName)
                }

                result
            }
        }
    }
}
