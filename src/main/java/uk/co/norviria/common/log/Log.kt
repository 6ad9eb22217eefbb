/*
 * Every log call goes through one function, which stamps the line with the local time and a
 * one-letter level and picks the console stream by that level. The short and long names (i and
 * info, e and error) do the same thing. The error forms append the throwable's string form, not
 * its stack trace.
 */
package uk.co.norviria.common.log

import java.time.LocalTime

/**
 * The program's log: one line per message on the console, stamped with the time and the level.
 * Debug and information lines go to standard output, warnings and errors to standard error.
 * The lambda forms build their text only when the line is written.
 */
object Log {
    fun i(message: String) = write('I', message)
    fun i(message: () -> String) = write('I', message())
    fun info(message: String) = write('I', message)
    fun info(message: () -> String) = write('I', message())
    /** Inline, so the message may be built by a suspending call. */
    inline fun d(message: () -> String) = write('D', message())
    fun w(message: String) = write('W', message)
    fun w(message: () -> String) = write('W', message())
    fun e(message: String) = write('E', message)
    fun e(message: () -> String) = write('E', message())
    fun error(message: String, throwable: Throwable) = write('E', "$message: $throwable")
    fun error(throwable: Throwable, message: () -> String) = write('E', "${message()}: $throwable")

    /**
     * PublishedApi lets the public inline d reach this internal function from the code it is
     * inlined into.
     */
    @PublishedApi internal fun write(level: Char, message: String) {
        val line = "${LocalTime.now()} $level $message"
        if (level == 'W' || level == 'E') System.err.println(line) else println(line)
    }
}
