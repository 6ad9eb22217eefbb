/*
 * Wraps a DataStruct that holds one self-employment period and offers typed views of its nested
 * structs for dates, income, expenses and disallowable expenses. Each view is built again from the
 * underlying struct on every property read rather than cached. validate runs the struct's own
 * check first and then requires income and expenses to be present and non-empty.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class SelfEmploymentPeriod(private val data: DataStruct = DataStructFactory.create("SelfEmploymentPeriod")) {
    class PeriodIncome(private val data: DataStruct = DataStructFactory.create("SelfEmploymentPeriod.periodIncome")) {
        val hasData: Boolean get() = data.hasData()
        val entries: Set<Map.Entry<ValueMap, DataValue>>
            get() = data.dataEntries
    }

    /**
     * Unlike the income and disallowable views, this one exposes its struct and lets callers read
     * and add entries by name.
     */
    class PeriodExpenses(private val data: DataStruct = DataStructFactory.create("SelfEmploymentPeriod.periodExpenses")) {
        fun getData(): DataStruct = data
        fun getConsolidatedExpenses() = data.getDoubleOrNull("consolidatedExpenses")
        val hasData: Boolean get() = data.hasData()
        fun getDataEntry(name: String) = data.getDataEntry(name)
        fun getEntries(): Set<Map.Entry<ValueMap, DataValue>> = data.dataEntries
        fun addDataValue(name: String, value: DataValue)= data.tryAddDataValue(name,value)
    }

    class PeriodDisallowableExpenses(private val data: DataStruct = DataStructFactory.create("SelfEmploymentPeriod.periodDisallowableExpenses")) {
        val entries: Set<Map.Entry<ValueMap, DataValue>>
            get() = data.dataEntries
    }

    fun getData(): DataStruct = data
    /**
     * False when there is no expenses struct or when it has no consolidatedExpenses number.
     */
    fun hasConsolidatedExpenses() = periodExpenses?.getConsolidatedExpenses() != null
    /**
     * Falls back to an empty PeriodDates when the entry is missing or is not a struct, so the
     * start and end date getters below never see null.
     */
    val periodDates: PeriodDates
        get() =
            (data.getDataValue("periodDates") as? DataStructValue)?.value?.let { PeriodDates(it) }?: PeriodDates()
    val periodStartDate: String get() = periodDates.getStringValue("periodStartDate")
    val periodEndDate: String get() = periodDates.getStringValue("periodEndDate")
    val formattedPeriod: String get() = DateFormatter.formatPeriod(periodStartDate,periodEndDate)
    val formattedEndDate: String get() = DateFormatter.formatDate(periodEndDate)
    /**
     * Null when periodIncome is absent or is not a struct value; the next two views follow the
     * same rule.
     */
    val periodIncome: PeriodIncome? get() = (data.getDataValue("periodIncome") as? DataStructValue)?.value?.let{ PeriodIncome(it) }
    val periodExpenses: PeriodExpenses? get() = (data.getDataValue("periodExpenses") as? DataStructValue)?.value?.let{ PeriodExpenses(it) }
    val periodDisallowableExpenses: PeriodDisallowableExpenses? get() = (data.getDataValue("periodDisallowableExpenses") as? DataStructValue)?.value?.let{ PeriodDisallowableExpenses(it) }
    /**
     * Returns the first failure message, or null when the period is valid.
     */
    fun validate(): String? {
        data.validityCheck()?.let{ return it }
        val income = periodIncome
        // The != true test counts a missing income struct and an empty one as the same failure.
        if (income?.hasData != true) return "At least one income value must be present even if zero"
        val expenses = periodExpenses
        if(expenses?.hasData != true) return "At least one expenses value must be present even if zero"
        return null
    }
    fun getDataValue(name: String) = data.getDataValue(name)
    fun addDataValue(name: String, value: DataValue) = data.tryAddDataValue(name,value)
    fun removeDataValue(name: String) = data.removeDataValue(name)
}
