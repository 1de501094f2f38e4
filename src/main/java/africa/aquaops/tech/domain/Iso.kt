package africa.aquaops.tech.domain

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** ISO-8601 UTC timestamps with exactly three millisecond digits, `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`.
 * Formatted explicitly because `Instant.toString()` omits trailing zero milliseconds. */
object Iso {
    /**
     * The zone is required: an Instant alone has no calendar fields, so formatting would throw.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Example: 0 gives 1970-01-01T00:00:00.000Z.
     */
    fun format(ms: Long): String = fmt.format(Instant.ofEpochMilli(ms))

    /** Epoch-ms of an ISO instant, or null if it cannot be parsed. Never throws. */
    fun parse(text: String): Long? = try { Instant.parse(text).toEpochMilli() } catch (_: Throwable) { null }
}
