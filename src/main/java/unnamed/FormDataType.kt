package unnamed

/** The data categories of a source file, as some callers name TaxCategory. */
typealias FormDataType = TaxCategory
