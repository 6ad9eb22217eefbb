package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** A tax year's winter fuel payment charges (Individual Charges API), as a data struct. */
class FormResult(val dataStruct: DataStruct = DataStructCatalog.create("WinterFuelPaymentCharges")) {
    /** Whether anything was read into it. */
    val isSuccessful: Boolean get() = dataStruct.hasData()

    /** Null when valid, else what is wrong. */
    fun errorMessage(): String? = dataStruct.validityCheck()
}
