/*
 * Reads the state benefit amendments section into a struct and exposes each listed benefit as a
 * command. Every field is read through a nullable getter, so callers must treat any field as
 * possibly absent. load goes through readSection, so one bad row or a failed validity check fails
 * the whole load.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * The spreadsheet's state benefit amendments: one command a benefit, naming it by its type and
 * start date, with what it should hold (a new start date, an end date, whether it is ignored, its
 * amount and tax paid).
 */
class StateBenefitCommands(val struct: DataStruct = DataStructCatalog.create("StateBenefitAmendments")) {
    /**
     * Command wrappers are rebuilt on every read, over the list's current structs.
     */
    val commands: List<StateBenefitCommand> get() = struct.getListDataStruct("stateBenefit").map { StateBenefitCommand(it) }

    class StateBenefitCommand(val struct: DataStruct) {
        val stateBenefitType: String? get() = struct.getStringOrNull("stateBenefitType")
        val startDate: String? get() = struct.getStringOrNull("startDate")
        /**
         * Read from amendStartDate, the start date the benefit should get. startDate is the one
         * that names the benefit to change.
         */
        val amendedStartDate: String? get() = struct.getStringOrNull("amendStartDate")
        val endDate: String? get() = struct.getStringOrNull("endDate")
        /**
         * Has three states: true, false, or null when the field yields no boolean.
         */
        val ignore: Boolean? get() = struct.getBooleanOrNull("ignore")
        val amount: Double? get() = struct.getDoubleOrNull("amount")
        val taxPaid: Double? get() = struct.getDoubleOrNull("taxPaid")

        /** The field's entry, whose value tells the cell it came from. */
        fun referenceEntry(name: String): Map.Entry<ValueMap, DataValue>? = struct.getDataEntry(name)
    }

    companion object {
        /**
         * Starts from a newly created struct on every call, so repeated loads never mix data.
         */
        fun load(store: BusinessDataStore): Result<StateBenefitCommands> =
            store.readSection(TaxCategory.STATE_BENEFIT_AMENDMENTS, DataStructCatalog.create("StateBenefitAmendments")) { StateBenefitCommands(it) }
    }
}

/** Where a value came from (its cell, or "!HMRC"), as the tabs name it. */
val DataValue.reference: String get() = cellReference
