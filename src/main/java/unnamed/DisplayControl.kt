/*
 * Holds the row display flags as an immutable value, so a change means a copy with one flag
 * altered. Every accessor reads one stored flag, some of them inverted, so several names overlap:
 * hideUnchanged drives four, hideNotPresent drives three and mustDisplayBecausePresentElsewhere
 * drives four.
 */
package unnamed

/**
 * What the data rows of a dialog or tab show, as its chips and modes set it: where each value comes
 * from (the file path and the sheet name of its cell), whether rows that one source lacks or that
 * did not change are hidden, whether two sources are compared, and the compact and print layouts.
 * mustDisplayBecausePresentElsewhere marks a row that one source lacks while the other has it.
 */
data class DisplayControl(
    val showFilePath: Boolean,
    val showSheetName: Boolean,
    val compact: Boolean = false,
    val hideAll: Boolean = false,
    val hideNotPresent: Boolean = false,
    val comparisonMode: Boolean = false,
    val printMode: Boolean = false,
    val hideUnchanged: Boolean = false,
    val mustDisplayBecausePresentElsewhere: Boolean = false,
) {
    /** The value's source file, its sheet, and its cell where either is asked for. */
    val viewSourceMode: Boolean get() = showFilePath
    val viewGroupMode: Boolean get() = showSheetName
    /**
     * False only when both showFilePath and showSheetName are false.
     */
    val viewValueMode: Boolean get() = showFilePath || showSheetName

    /** Only the rows that differ between the sources. */
    val compareOnlyMode: Boolean get() = hideUnchanged
    val eitherSourcePresent: Boolean get() = mustDisplayBecausePresentElsewhere
    /**
     * Always the inverse of compareOnlyMode, so exactly one of the two is true.
     */
    val compareIdenticals: Boolean get() = !hideUnchanged

    fun isComparing(): Boolean = comparisonMode
    fun showMatching(): Boolean = !hideUnchanged
    /**
     * Returns the same value as showMatching and compareIdenticals, and it looks at no row data.
     */
    fun isChanged(): Boolean = !hideUnchanged

    /** A row that its source lacks: drawn faded, and only while such rows are shown. */
    fun isHidden(): Boolean = mustDisplayBecausePresentElsewhere
    /**
     * True unless hideNotPresent is set. isVisible and showWhenDisabled return the same value.
     */
    fun isForced(): Boolean = !hideNotPresent
    val isDimmed: Boolean get() = mustDisplayBecausePresentElsewhere
    val isVisible: Boolean get() = !hideNotPresent
    fun isDisabled(): Boolean = mustDisplayBecausePresentElsewhere
    fun showWhenDisabled(): Boolean = !hideNotPresent
}
