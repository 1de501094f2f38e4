/*
 * Turns ISO instants, parsed by Iso.parse into epoch millis, into tenant-timezone day offsets,
 * "Today, 10:30" labels, date-only text, day-start bounds and relative "ago" text. Every timezone
 * id goes through zone, and each tenant date pattern is tried before falling back to "dd MMM
 * yyyy".
 */
package africa.aquaops.tech.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DayText {
    /**
     * An unknown or malformed zone id falls back to the device default zone instead of throwing.
     */
    fun zone(id: String): ZoneId = runCatching { ZoneId.of(id) }.getOrDefault(ZoneId.systemDefault())

    /** Calendar days between the instant and "now", both read in the tenant timezone. */
    fun dayOffset(iso: String, nowMs: Long, timezone: String): Int? {
        val at = Iso.parse(iso) ?: return null
        val z = zone(timezone)
        val a = Instant.ofEpochMilli(at).atZone(z).toLocalDate().toEpochDay()
        val b = Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate().toEpochDay()
        // The difference is in calendar dates, not 24-hour spans, so 23:50 and 00:10 the next day
        // give 1.
        return (a - b).toInt()
    }

    /** "Today, 10:30" — the instant, in the tenant timezone. Null when iso is missing or unreadable. */
    fun booked(iso: String?, nowMs: Long, timezone: String, dateFormat: String): String? {
        if (iso == null) return null
        val at = Iso.parse(iso) ?: return null
        val z = zone(timezone)
        val time = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH).withZone(z).format(Instant.ofEpochMilli(at))
        // Only offsets of -1, 0 and 1 get words; any other offset shows the full date.
        val day = when (dayOffset(iso, nowMs, timezone) ?: 0) {
            0 -> "Today"
            1 -> "Tomorrow"
            -1 -> "Yesterday"
            else -> runCatching {
                // ofPattern throws on an invalid tenant pattern, and getOrElse then formats with
                // the fixed pattern.
                DateTimeFormatter.ofPattern(dateFormat, Locale.ENGLISH).withZone(z).format(Instant.ofEpochMilli(at))
            }.getOrElse {
                DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).withZone(z).format(Instant.ofEpochMilli(at))
            }
        }
        return "$day, $time"
    }

    /** The date alone in the tenant timezone, or "" when iso is unreadable. */
    fun dateOnly(iso: String, timezone: String, dateFormat: String): String {
        val at = Iso.parse(iso) ?: return ""
        val z = zone(timezone)
        return runCatching {
            DateTimeFormatter.ofPattern(dateFormat, Locale.ENGLISH).withZone(z).format(Instant.ofEpochMilli(at))
        }.getOrElse {
            DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).withZone(z).format(Instant.ofEpochMilli(at))
        }
    }

    fun bounds(timezone: String, nowMs: Long): DayBounds {
        val z = zone(timezone)
        val today = Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate()
        // atStartOfDay(z) uses the zone rules, so a day that starts in a clock-change gap takes
        // the first valid instant.
        fun at(d: LocalDate) = Iso.format(d.atStartOfDay(z).toInstant().toEpochMilli())
        return DayBounds(at(today), at(today.plusDays(1)), at(today.minusDays(7)))
    }

    fun ago(thenMs: Long?, nowMs: Long): String {
        if (thenMs == null) return "never"
        // A future thenMs is clamped to 0 and reads "just now"; for example, 125 s gives "2 min
        // ago" by integer division.
        val s = ((nowMs - thenMs) / 1000).coerceAtLeast(0)
        return when {
            s < 10 -> "just now"
            s < 60 -> "$s s ago"
            s < 3600 -> "${s / 60} min ago"
            s < 86_400 -> "${s / 3600} h ago"
            else -> "${s / 86_400} d ago"
        }
    }
}
