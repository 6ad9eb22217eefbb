/*
 * Formats kotlin.time instants as day, English month abbreviation and year with hours and minutes,
 * optionally seconds, in the system default zone read at each call.
 */
package unnamed

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.time.Instant
import kotlin.time.toJavaInstant

/** Instants as the screens show them, in the machine's time zone. */
object TimeFormatter {
    /**
     * Locale.ENGLISH keeps month abbreviations the same whatever the machine's locale.
     */
    private val minutes = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.ENGLISH)
    private val seconds = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH)

    fun formatDateTime(instant: Instant, withSeconds: Boolean): String =
        (if (withSeconds) seconds else minutes).format(instant.toJavaInstant().atZone(ZoneId.systemDefault()))
}
