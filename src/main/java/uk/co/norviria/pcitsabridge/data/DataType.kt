/*
 * Lists the value kinds a field can hold, as ValueMap records them.
 */
package uk.co.norviria.pcitsabridge.data

/** The kind of value a field of a data struct holds. */
enum class DataType {
    STRING,
    DOUBLE,
    DATE,
    BOOLEAN,
    STRUCT,
    LIST,
    LIST_STRING
}
