package unnamed

import androidx.compose.ui.graphics.Color

/** A submission that went through. */
val SuccessColor = Color(0xFF2E7D32)

/** A submission that failed. */
val ErrorColor = Color(0xFFC62828)

/** The colours that the obligation tables and notes mark deadlines and messages with. */
object ObligationColors {
    /** Due within a week. */
    val dueSoonColor = Color(0xFFB26A00)

    /** Due within the period after its end. */
    val upcomingColor = Color(0xFF1565C0)

    val noteColor = Color(0xFF455A64)
    val noticeColor = Color(0xFF00695C)
    val warningColor = Color(0xFFD84315)

    fun dueWithinWeekColor(): Color = dueSoonColor
    fun dueWithinPeriodColor(): Color = upcomingColor
}
