/*
 * Wraps the period dates structure and reads string values from it by key.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

class PeriodDates(val dataStruct: DataStruct = DataStructCatalog.create("periodDates")) {

    fun getStringValue(key: String): String = dataStruct.getStringValue(key)
}
