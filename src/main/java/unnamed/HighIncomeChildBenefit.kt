/*
 * Wraps the high income child benefit data structure, passing validation, the has-data check and
 * the entry set straight through to it.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class HighIncomeChildBenefit(val dataStruct: DataStruct = DataStructCatalog.create("HighIncomeChildBenefit")) {

    fun validate(): String? = this.dataStruct.validityCheck()
    fun hasData(): Boolean = this.dataStruct.hasData()

    val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
        get() = this.dataStruct.dataEntries
}
