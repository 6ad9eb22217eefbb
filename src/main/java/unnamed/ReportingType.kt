package unnamed

enum class ReportingType(val value: String) {
    STANDARD("Standard"),
    CALENDAR("Calendar");

    /**
     * Prints the display value, for example "Calendar", not the constant name.
     */
    override fun toString(): String = value

    companion object {
        // Case-insensitive match on value, falling back to STANDARD
        fun fromValue(value: String?): ReportingType =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: STANDARD
    }
}
