package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's other savings income (Individuals Savings Income API), as a data struct. */
class SavingsSection(private val dataStruct: DataStruct = DataStructCatalog.create("OtherSavings")) {
    fun getDataStruct(): DataStruct = dataStruct
}
