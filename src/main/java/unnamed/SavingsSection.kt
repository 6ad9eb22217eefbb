/*
 * Wraps an OtherSavings data struct and exposes its securities block and per-country foreign
 * interest list as small wrappers, built fresh on every read. load reads the spreadsheet's savings
 * income section through readSection into a newly created OtherSavings struct.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's other savings income (Individuals Savings Income API), as a data struct. */
class SavingsSection(private val dataStruct: DataStruct = DataStructCatalog.create("OtherSavings")) {
    fun getDataStruct(): DataStruct = dataStruct

    val isDeclared: Boolean get() = dataStruct.hasData()

    /**
     * Null when the struct holds no securities struct.
     */
    val securities: SavingsSummary? get() = dataStruct.getDataStructOrNull("securities")?.let { SavingsSummary(it) }

    val foreignAccounts: List<ForeignAccount> get() = dataStruct.getListDataStruct("foreignInterest").map { ForeignAccount(it) }

    /** Interest from securities. */
    class SavingsSummary(val struct: DataStruct = DataStructCatalog.create("OtherSavings.securities")) {
        val isDeclared: Boolean get() = struct.hasData()
        val values: Collection<Map.Entry<ValueMap, DataValue>> get() = struct.dataEntries
    }

    /** Interest from one country's accounts, named by the country. */
    class ForeignAccount(val struct: DataStruct) {
        val countryCode: String get() = struct.getStringValue("countryCode")
        /**
         * Falls back to the raw code when the country lookup returns empty, so an unrecognised
         * code shows as itself.
         */
        val accountName: String get() = HmrcValidation.countryNameForAlpha3(countryCode).ifEmpty { countryCode }
        val values: Collection<Map.Entry<ValueMap, DataValue>> get() = struct.dataEntries
    }

    companion object {
        /**
         * A failing row or a failed validity check comes back as a failed Result instead of
         * throwing.
         */
        fun load(store: BusinessDataStore): Result<SavingsSection> =
            store.readSection(TaxCategory.SAVINGS_INCOME, DataStructCatalog.create("OtherSavings")) { SavingsSection(it) }
    }
}
