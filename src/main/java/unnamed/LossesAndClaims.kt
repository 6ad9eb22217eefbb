/*
 * Wraps a losses and claims data structure, exposing its submission date, its nested claims and
 * losses sections, and validation. Claims and losses are built only when their key holds a
 * DataStructValue; otherwise they are null.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

class LossesAndClaims(val dataStruct: DataStruct = DataStructCatalog.create("LossesAndClaims")) {
    val submittedOn: String get() = getStringValue("submittedOn")

    /**
     * An empty submittedOn shows as "undeclared" instead of being passed to the formatter.
     */
    val submittedOnLabel: String get() = if (submittedOn.isNotEmpty()) DateFormatter.format(submittedOn) else "undeclared"

    val claims: Claims?
        get() = (dataStruct.getDataValue("claims") as? DataStructValue)?.dataStruct?.let { Claims(it) }

    val losses: Losses?
        get() = (dataStruct.getDataValue("losses") as? DataStructValue)?.dataStruct?.let { Losses(it) }

    fun validate(): String? = dataStruct.validityCheck()


    /**
     * Two submissions count as the same when their data matches with submittedOn ignored, so a
     * resubmission that differs only in its date still matches.
     */
    fun isSameSubmission(existing: LossesAndClaims): Boolean =
        dataStruct.isDataMatch(existing.dataStruct, listOf("submittedOn"))

    fun getStringValue(key: String): String = dataStruct.getStringValue(key)

    fun addDataValue(key: String, value: DataValue): LookupResult = dataStruct.tryAddDataValue(key, value)

    class Claims(val dataStruct: DataStruct) {
        val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
            get() = dataStruct.dataEntries
    }

    class Losses(val dataStruct: DataStruct) {
        val dataEntries: Set<Map.Entry<ValueMap, DataValue>>
            get() = dataStruct.dataEntries
    }
}
