/*
 * Wraps a ForeignDividendsIncome DataStruct and views its two nested lists as typed wrappers,
 * which are rebuilt from the struct on every read. Validation requires the struct's own check to
 * pass and every dividend's countryCode to resolve to a country name through HmrcValidation.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class ForeignDividendsStruct(val struct: DataStruct = DataStructCatalog.instance.createDataStruct("ForeignDividendsIncome")) {

    fun getSubmittedOn(): String = getString("submittedOn")

    val foreignDividends: List<ForeignDividendStruct> get() = struct.getListDataStruct("ForeignDividend").map { ForeignDividendStruct(it) }

    class ForeignDividendStruct(private val struct: DataStruct = DataStructCatalog.instance.createDataStruct("ForeignDividend")) {
        val countryCode: String get() = struct.getStringValue("countryCode")

        fun getString(fieldName: String) = struct.getStringValue(fieldName)
    }

    val abroadIncomes: List<DividendAbroadStruct>
        get() = struct.getListDataStruct("DividendIncomeReceivedWhilstAbroad").map { DividendAbroadStruct(it) }

    class DividendAbroadStruct(private val struct: DataStruct = DataStructCatalog.instance.createDataStruct("DividendIncomeReceivedWhilstAbroad"))

    /**
     * True when the struct reports no data, which ForeignDividendsResult.hasNoEntries relies on.
     */
    val isEmpty: Boolean
        get() = !struct.hasData()

    fun getString(fieldName: String) = struct.getStringValue(fieldName)

    fun getValidityError(): String? {
        // A struct-level error is returned first, and country codes are checked only after it
        // passes.
        struct.validityCheck()?.also { return it }
        foreignDividends.map { it.countryCode }.forEach {
            // An empty name marks an unrecognised alpha-3 code. Only the first such code is
            // reported, and the codes after it are not checked.
            if (HmrcValidation.instance.countryNameForAlpha3(it).isEmpty()) {
                return "Source data has an unrecognised country code `$it`"
            }
        }
        return null
    }

    fun entries(): Set<Map.Entry<ValueMap, DataValue>> {
        return struct.dataEntries
    }
}
