package africa.aquaops.tech.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The duty schedule: a plain window (days · from · to · timezone) on the
 * tenant clock. Everything is computed from epoch millis plus the
 * policy's own timezone.
 */
object Duty {

    /**
     * The order matches DayOfWeek.value, where Monday is 1, so key() can index by value - 1.
     */
    private val KEYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    private val NAMES =
        listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

    private fun zone(p: DutyPolicy): ZoneId = DayText.zone(p.timezone)

    /**
     * A time that fails to parse counts as midnight, not as an error.
     */
    private fun time(s: String): LocalTime =
        runCatching { LocalTime.parse(s) }.getOrDefault(LocalTime.MIDNIGHT)

    private fun key(d: DayOfWeek) = KEYS[d.value - 1]

    /** Inside the window on a duty day. */
    fun isOpen(p: DutyPolicy, nowMs: Long): Boolean {
        // With alwaysOn false the window is never open, whatever the days say.
        if (!p.alwaysOn) return false
        val z = zone(p)
        val now = Instant.ofEpochMilli(nowMs).atZone(z)
        if (key(now.dayOfWeek) !in p.days) return false
        val t = now.toLocalTime()
        // The start is inclusive and the end exclusive, both on the same local date in the policy
        // zone.
        return t >= time(p.from) && t < time(p.to)
    }

    /** The moment the next open window begins (today or a later duty day). */
    fun nextOpening(p: DutyPolicy, nowMs: Long): Long? {
        // Day strings outside KEYS are ignored; if none remain there is no opening.
        if (!p.alwaysOn || p.days.none { it in KEYS }) return null
        val z = zone(p)
        val today = Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate()
        // Eight days are checked because today's opening may already have passed; then the same
        // weekday next week is the next match.
        for (offset in 0..7) {
            val day = today.plusDays(offset.toLong())
            if (key(day.dayOfWeek) !in p.days) continue
            val opens = day.atTime(time(p.from)).atZone(z).toInstant().toEpochMilli()
            if (opens > nowMs) return opens
        }
        return null
    }

    /** The moment the current open window ends. */
    fun closing(p: DutyPolicy, nowMs: Long): Long? {
        if (!isOpen(p, nowMs)) return null
        val z = zone(p)
        // The end is today's date at `to`, in the policy zone.
        return Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate()
            .atTime(time(p.to)).atZone(z).toInstant().toEpochMilli()
    }

    /**
     * The duty days, human-readable:
     * "no days", "every day", "Monday to Friday",
     * "Monday, Wednesday and Friday".
     */
    fun daysText(days: List<String>): String {
        // Output follows weekday order, not input order; unknown keys map to -1 and drop out, and
        // duplicates collapse.
        val idx = KEYS.indices.filter { it in days.map { d -> KEYS.indexOf(d) } }
        if (idx.isEmpty()) return "no days"
        if (idx.size == 7) return "every day"
        // Consecutive days collapse into runs; a run of three or more reads "X to Y".
        val runs = mutableListOf<IntRange>()
        for (i in idx) {
            val last = runs.lastOrNull()
            if (last != null && last.last == i - 1) runs[runs.size - 1] =
                last.first..i
            else runs.add(i..i)
        }
        // Example: mon, tue, wed, fri gives runs 0..2 and 4..4, which reads "Monday to Wednesday
        // and Friday".
        val parts = runs.flatMap { r ->
            if (r.last - r.first >= 2) listOf("${NAMES[r.first]} to ${NAMES[r.last]}")
            else r.map { NAMES[it] }
        }
        return if (parts.size == 1) parts[0]
        else parts.dropLast(1).joinToString(", ") + " and " + parts.last()
    }

    /** One line describing the sharing state now; null when tracking is off. */
    fun statusLine(p: DutyPolicy, nowMs: Long): String? {
        if (!p.alwaysOn) return null
        if (isOpen(p, nowMs)) {
            return "Location is shared ${p.from} to ${p.to}, ${daysText(p.days)}."
        }
        val opens = nextOpening(p, nowMs) ?: return "Location is not shared now."
        val z = zone(p)
        val at = Instant.ofEpochMilli(opens).atZone(z)
        val today = Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate()
        // Days are counted between calendar dates in the policy zone, not in 24-hour spans.
        val days = ChronoUnit.DAYS.between(today, at.toLocalDate())
        val whenText = when (days) {
            0L -> "today"
            1L -> "tomorrow"
            else -> "on ${at.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"
        }
        return "Location is not shared now. It starts again at ${p.from} $whenText."
    }
}
