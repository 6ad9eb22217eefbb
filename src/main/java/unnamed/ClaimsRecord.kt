package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's UK dividends income (Individuals Dividends Income API), as a data struct. */
class ClaimsRecord(val struct: DataStruct = DataStructCatalog.create("UkDividendsIncome")) {
    fun isEmpty(): Boolean = !struct.hasData()

    /** The figures it holds, for the tab's rows. */
    val dividends: Set<Map.Entry<ValueMap, DataValue>> get() = struct.dataEntries
}
