/*
 * Tells whether a ValueMap field is shown as a value or as a label.
 */
package uk.co.norviria.pcitsabridge.data

/** How a field is shown: as a value row, or as a label that names the rows beside it. */
enum class MapType {
    VALUE,
    LABEL
}
