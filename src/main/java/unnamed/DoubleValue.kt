/*
 * A BaseCell holding a Double, whose asDouble returns the stored value.
 */
package unnamed

class DoubleValue(value: Double, cellReference: String, path: String) :
    BaseCell<Double>(value, cellReference, path) {
    override fun asDouble(): Double = value
}
