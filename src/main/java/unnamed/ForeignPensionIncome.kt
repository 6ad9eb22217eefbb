/*
 * Wraps a foreign pension income data structure and exposes its two nested lists as typed
 * wrappers. Each read of a list getter maps the current child structures into new wrapper objects.
 * hasAnyPensionIncome reads both lists, and validate hands off to the structure's own check.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class ForeignPensionIncome(val dataStruct: DataStruct = DataStructCatalog.create("ForeignPensionIncome")) {
    val foreignPensions: List<ForeignPension>
        get() = dataStruct.getListDataStruct("foreignPensions").map { ForeignPension(it) }

    val overseasPensionContributions: List<OverseasPensionContribution>
        get() = dataStruct.getListDataStruct("overseasPensionContributions").map { OverseasPensionContribution(it) }

    /**
     * True when either list has at least one entry; an entry counts even if its own structure
     * holds no values, because only list sizes are checked.
     */
    fun hasAnyPensionIncome(): Boolean = foreignPensions.isNotEmpty() || overseasPensionContributions.isNotEmpty()
    fun validate(): String? = dataStruct.validityCheck()

    class ForeignPension(val dataStruct: DataStruct = DataStructCatalog.create("ForeignPension"))

    class OverseasPensionContribution(val dataStruct: DataStruct = DataStructCatalog.create("OverseasPensionContributions"))

    val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
        get() = dataStruct.dataEntries
}
