/*
 * Passes a Boolean value, cell reference and path unchanged to BaseCell.
 */
package unnamed

class BooleanFieldValue(
    value: Boolean,
    cellReference: String,
    path: String
) : BaseCell<Boolean>(value, cellReference, path)
