/*
 * Wraps a DataStruct created from the catalog under one name, and exposes its read state, validity
 * message, entries and two optional strings. Every property is a getter, so each access reads the
 * struct's current contents.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's winter fuel payment charges (Individual Charges API), as a data struct. */
class FormResult(val dataStruct: DataStruct = DataStructCatalog.create("WinterFuelPaymentCharges")) {
    /** Whether anything was read into it. */
    val isSuccessful: Boolean get() = dataStruct.hasData()

    /** Null when valid, else what is wrong. */
    fun errorMessage(): String? = dataStruct.validityCheck()

    /**
     * These are the struct's own entries, read again on every access, not a snapshot.
     */
    val entries: Set<Map.Entry<ValueMap, DataValue>> get() = dataStruct.dataEntries

    /** When and by whom the authority's record was made (not in a spreadsheet's). */
    val submittedOn: String? get() = dataStruct.getStringOrNull("submittedOn")
    val source: String? get() = dataStruct.getStringOrNull("source")
}
