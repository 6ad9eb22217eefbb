/*
 * Declares a list-of-strings cell value. It stores the cell reference and path through BaseCell
 * and reports LIST_STRING as its type.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.DataType

/** The items of a LIST_STRING field. */
class StringListValue(value: List<String>, cellReference: String, path: String) :
    BaseCell<List<String>>(value, cellReference, path) {
    override val dataType: DataType get() = DataType.LIST_STRING
}
