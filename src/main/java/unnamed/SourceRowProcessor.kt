/*
 * Turns a stream of key/value rows into named business sources for the person whose NI number was
 * given. Each processRow call handles one row. An NI-number row decides whether the rows after it
 * are kept. Business-id and trading-name rows close the business being built. Property-name rows
 * set the property that later batches are filed under. Category keys start a new batch. Rows build
 * up in pendingRows under currentCategory. When the category or property changes, flushPending
 * moves them into rowsByCategory, or into rowsByProperty under the current property name. build
 * flushes, wraps both maps into a BusinessSource and resets them. processRow returns a result only
 * when a row closes a business, so the caller must call build after the last row to get the final
 * one.
 */
package unnamed

import uk.co.norviria.common.log.Log

class SourceRowProcessor(
    private val catalog: DataStructCatalog,
    private val niNumber: String
) {

    /**
     * Starts true, so rows before any NI-number row are kept; an NI row with a blank value leaves
     * it unchanged.
     */
    private var includeRow = true
    private var businessId = ""
    private var tradingName = ""
    private var currentCategory: TaxCategory? = null

    private var propertyKeyCell: DataValue? = null
    private var propertyNameCell: DataValue? = null

    /**
     * Each pair holds the normalised key and the row's full list of cells.
     */
    private var pendingRows: MutableList<Pair<String, List<DataValue?>>> = mutableListOf()
    private var rowsByCategory: MutableMap<TaxCategory, List<Pair<String, List<DataValue?>>>> = mutableMapOf()
    private var rowsByProperty: MutableMap<String, MutableMap<TaxCategory, List<Pair<String, List<DataValue?>>>>> = mutableMapOf()

    fun processRow(rowCells: List<DataValue?>): Result<Pair<String, BusinessSource>?> {
        return runCatching {
            val keyCell = rowCells[0]
            // Keeps only letters and digits and lowercases them, so "Trading Name" becomes
            // "tradingname".
            val key = keyCell?.toString()?.filter { it.isLetterOrDigit() }?.lowercase()
            if (key.isNullOrBlank()) throw Exception("No key found in source data row")

            if (catalog.isNiNumberKey(key)) {
                val nino = rowCells.getOrNull(1)?.toString()
                if (!nino.isNullOrBlank()) {
                    includeRow = NameMatcher.namesMatch(nino, niNumber)
                    if (includeRow) Log.i { "Including source data as NI $nino matches" }
                    else Log.i { "Ignoring source data as NI number is $nino c.f. $niNumber" }
                }
                // The NI row itself is never stored; runCatching turns this into a successful null
                // result.
                null

            } else if (!includeRow) {
                // skip — this record belongs to a different person
                null

            } else {
                var completed: Pair<String, BusinessSource>? = null
                if (catalog.isKnownKey(key)) {
                    if (catalog.isBusinessIdKey(key)) {
                        // A new business-id row closes the previous business; build gives null if
                        // that business collected no business-level rows.
                        completed = build()
                        tradingName = ""
                        businessId = keyCell.toString()
                    }

                    if (NameMatcher.namesMatch("tradingName", key)) {
                        // A second trading name under the same business id also closes the
                        // business built so far.
                        if (tradingName.isNotBlank()) completed = build()
                        tradingName = rowCells.getOrNull(1)?.toString() ?: ""

                    } else if (NameMatcher.namesMatch("propertyName", key)) {
                        // Rows gathered before the property name belong to the earlier scope, so
                        // they are filed first.
                        flushPending()
                        propertyKeyCell = keyCell
                        propertyNameCell = rowCells.getOrNull(1) ?: throw Exception("No property name found in source data row")

                    } else {
                        val newCategory = TaxCategory.fromKey(key)
                        if (newCategory != null && newCategory != currentCategory) {
                            flushPending()
                            currentCategory = newCategory

                            // Only the categories whose keepsPropertyName is true stay under the
                            // current property; any other category clears it and is filed at
                            // business level.
                            if (!newCategory.keepsPropertyName) {
                                propertyKeyCell = null
                                propertyNameCell = null
                            }

                            // Puts the property name into the new batch as its own row, unless the
                            // batch already has one.
                            if (propertyNameCell != null && !pendingRows.any { it.first == "propertyname" }) {
                                pendingRows.add("propertyname" to listOf(propertyKeyCell, propertyNameCell))
                            }
                        }

                        // With no current category, flushPending returns early, so these rows stay
                        // pending and join the next category's batch.
                        pendingRows.add(key to rowCells)
                    }
                }
                completed
            }
        }
    }

    private fun flushPending() {
        val category = currentCategory ?: return
        if (pendingRows.isEmpty()) return

        if (propertyNameCell == null) {
            // A later batch for the same category is appended, as property batches are.
            rowsByCategory.merge(category, pendingRows.toList()) { existing, new -> existing + new }
        } else {
            rowsByProperty
                .getOrPut(propertyNameCell.toString()) { mutableMapOf() }
                .merge(category, pendingRows.toList()) { existing, new -> existing + new }
        }

        // Clearing the category lets a repeated category key after a flush start a new batch.
        currentCategory = null
        pendingRows = mutableListOf()
    }

    fun build(): Pair<String, BusinessSource>? {
        flushPending()
        // On this early return, rowsByProperty is not cleared and carries into the next build.
        if (rowsByCategory.isEmpty()) return null
        // For example, a business id of "A" with trading name "Shop" gives "A_Shop", and "A" alone
        // when there is no trading name.
        val name = buildString {
            append(businessId)
            if (tradingName.isNotBlank()) {
                append("_")
                append(tradingName)
            }
        }
        val source = BusinessSource(
            businessDetails = rowsByCategory.mapValues { DataPairs(it.value.toList()) },
            byProperty = rowsByProperty.mapValues { (_, categories) ->
                categories.mapValues { DataPairs(it.value.toList()) }
            }
        )
        // Fresh maps make the next business start empty.
        rowsByCategory = mutableMapOf()
        rowsByProperty = mutableMapOf()
        return name to source
    }
}
