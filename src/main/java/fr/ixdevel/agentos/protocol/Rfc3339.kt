/*
 * Converts the timestamp text used on the wire to an Instant and back. Parsing checks the shape
 * with one regex, lets java.time reject impossible calendar fields, then applies the fraction and
 * offset itself, returning null on any failure.
 */
package fr.ixdevel.agentos.protocol

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/** RFC 3339 timestamps, the form this protocol writes on the wire. */
object Rfc3339 {
    /**
     * Seconds and an uppercase T are required, the fraction may have any number of digits, and the
     * offset is Z or a signed hh:mm.
     */
    private val PATTERN = Regex(
        "([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})" +
            "(?:\\.([0-9]+))?(Z|[+-][0-9]{2}:[0-9]{2})",
    )

    /** An absolute instant, or `null`: a receiver must be able to refuse rather than throw. */
    fun parse(text: String): Instant? {
        val match = PATTERN.matchEntire(text) ?: return null
        val (year, month, day, hour, minute, second, fraction, offset) = match.destructured
        // `java.time` throws on a field that does not exist; that is refused here instead.
        val localTime = try {
            LocalDateTime.of(
                year.toInt(),
                month.toInt(),
                day.toInt(),
                hour.toInt(),
                minute.toInt(),
                second.toInt(),
            )
        } catch (e: DateTimeException) {
            return null
        }
        val nanos = if (fraction.isEmpty()) {
            0L
        } else {
            // Nine digits are kept and shorter fractions are padded, so .5 becomes 500000000
            // nanoseconds.
            fraction.take(9).padEnd(9, '0').toLong()
        }
        val zone = if (offset == "Z") {
            0
        } else {
            val h = offset.substring(1, 3).toInt()
            val m = offset.substring(4, 6).toInt()
            // Rejected rather than normalised.
            if (h > 23 || m > 59) return null
            val seconds = h * 3600 + m * 60
            if (offset[0] == '-') -seconds else seconds
        }
        // The local time is read as UTC and the offset is subtracted, so 12:00 at +05:30 is 06:30
        // UTC.
        val epochSecond = localTime.toEpochSecond(ZoneOffset.UTC) - zone
        return Instant.ofEpochSecond(epochSecond, nanos)
    }

    /** The ISO-8601 form of [instant], in UTC. */
    fun format(instant: Instant): String = instant.toString()
}
