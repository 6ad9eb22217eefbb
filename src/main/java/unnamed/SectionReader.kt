/*
 * Reads spreadsheet rows of one category into a struct and wraps it, and builds structs from the
 * authority's JSON. readSection runs inside mapCatching, so any throw becomes a failed Result,
 * including a field mapping failure or a validity message.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Reads the spreadsheet's section of [category] into [struct], as the final return's data models
 * load theirs: a field that does not fit, or a struct that fails its checks, fails the load.
 */
fun <T> BusinessDataStore.readSection(category: TaxCategory, struct: DataStruct, wrap: (DataStruct) -> T): Result<T> =
    getDataByType(category).mapCatching { rows ->
        val mapper = FieldMapper(struct)
        // The first row whose mapping fails stops the read. Rows mapped before it are already in
        // the struct.
        rows.forEach { (key, values) -> (mapper.map(key, values) as? LookupResult.Failure)?.let { throw it.error } }
        // validityCheck returns a message on failure, and that message is raised as an
        // IllegalArgumentException.
        struct.validityCheck()?.let { throw IllegalArgumentException(it) }
        wrap(struct)
    }

/** A struct of catalog struct [name] read from the authority's JSON, its values marked as the authority's. */
fun hmrcStruct(json: String, name: String): DataStruct =
    DataStructFactory.create(DataStructSerializer.deserialize(json, name), "!HMRC", "", json)
