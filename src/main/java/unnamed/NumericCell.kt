/*
 * Cell whose double keeps only digits, dots and minus signs: "£1,234.50" gives 1234.5, and
 * unparseable text gives 0.0.
 */
package unnamed

class NumericCell(value : String, cellReference : String, path : String) :
    BaseCell<String>(value, cellReference, path) {

    override fun asDouble() = value.replace(Regex("[^0-9.-]"), "").toDoubleOrNull() ?: 0.0

}
