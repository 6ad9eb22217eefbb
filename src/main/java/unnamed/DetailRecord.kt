/*
 * Holds an adjustable summary that may be null and returns it unchanged.
 */
package unnamed

/** The self-employment adjustable summary that the BSAS dialog shows and its adjustments are made for. */
class DetailRecord(private val adjustableSummary: SelfEmploymentAdjustableSummary?) {
    fun getAdjustableSummary(): SelfEmploymentAdjustableSummary? = adjustableSummary
}
