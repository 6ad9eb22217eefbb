/*
 * Models a VAT return as sent or read back, together with where each box's value came from.
 * Sources sit outside serialization. A return built from a spreadsheet records each box through
 * addSourceMap. A return read back has sourceMapping set, and sourceMap then reports that one
 * source for every box in place of the recorded ones.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A VAT return, nine boxes and the period key (VAT API, "Submit VAT return for period" and
 * "View VAT Return"). Each box also records where its value came from: a spreadsheet cell and
 * sheet, or for a return read from the tax authority, its URL.
 */
@Serializable
data class VatReturn(
    val periodKey: String,
    val vatDueSales: Double,
    val vatDueAcquisitions: Double,
    val totalVatDue: Double,
    val vatReclaimedCurrPeriod: Double,
    val netVatDue: Double,
    val totalValueSalesExVAT: Double,
    val totalValuePurchasesExVAT: Double,
    val totalValueGoodsSuppliedExVAT: Double,
    val totalAcquisitionsExVAT: Double,
    val finalised: Boolean = false,
) {
    /**
     * Transient keeps the sources out of the JSON, so a deserialized return starts with an empty
     * map.
     */
    @Transient
    private val sources = mutableMapOf<String, Pair<String, String>>()

    /** Set on a return read back from the tax authority: every box has this one source. */
    @Transient
    var sourceMapping: Pair<String, String>? = null

    /** Box name to (source reference, "group!value"); a box without one is missing. */
    val sourceMap: Map<String, Pair<String, String>>
        get() = sourceMapping?.let { mapping -> BOXES.associateWith { mapping } } ?: sources

    /**
     * A later call for the same box replaces its earlier source.
     */
    fun addSourceMap(name: String, cellRef: String, sheetName: String) {
        sources[name] = cellRef to sheetName
    }

    companion object {
        /**
         * The box names that sourceMap reports under when sourceMapping is set.
         */
        private val BOXES = listOf(
            "periodKey", "vatDueSales", "vatDueAcquisitions", "totalVatDue", "vatReclaimedCurrPeriod",
            "netVatDue", "totalValueSales", "totalValuePurchases", "totalValueGoodsSuppliedExVAT",
            "totalAcquisitionsExVAT",
        )
    }
}
