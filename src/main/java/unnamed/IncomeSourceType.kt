/*
 * Names the three kinds of income source, each with the text value used for it. A value can be
 * mapped back to its kind.
 */
package unnamed

sealed class IncomeSourceType(val value: String) {
    object SelfEmployment : IncomeSourceType("self-employment")
    object UkProperty : IncomeSourceType("uk-property")
    object ForeignProperty : IncomeSourceType("foreign-property")

    companion object {
        /**
         * A getter, so a new list is built each time it is read.
         */
        private val ALL get() = listOf(
            SelfEmployment,
            UkProperty,
            ForeignProperty
        )

        /**
         * Matches without regard to case, so "UK-Property" gives UkProperty. A null or unknown
         * value gives null.
         */
        fun findByValue(value: String?): IncomeSourceType? {
            for (type in ALL) {
                if (type.value.equals(value, ignoreCase = true)) return type
            }
            return null
        }
    }
}
