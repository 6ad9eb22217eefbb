/*
 * Wraps a TaxCategory with a key and display name via BaseCell.
 */
package unnamed

class CategoryRecord(category: TaxCategory, key: String, displayName: String) :
    BaseCell<TaxCategory>(category, key, displayName)
