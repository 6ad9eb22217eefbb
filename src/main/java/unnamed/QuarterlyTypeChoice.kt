package unnamed

import kotlinx.serialization.Serializable

/** Standard or calendar quarters for a tax year ("Create and Amend Quarterly Period Type"). */
@Serializable
data class QuarterlyTypeChoice(val quarterlyPeriodType: String)
