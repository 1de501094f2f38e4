package africa.aquaops.tech.domain

import africa.aquaops.tech.data.VisitLegDto
import africa.aquaops.tech.data.VisitSummaryDto

/**
 * Pure wording for the off-site visits feature: what a pause said, a short
 * "N visits" summary line and one line per visit leg.
 */
object VisitText {

    /**
     * "Paused: reason. note. Back about time", leaving out whatever is missing.
     * A note equal to the reason label is not repeated. With no reason it
     * starts with just "Paused".
     */
    fun pausedLine(reasonLabel: String?, note: String?, backAt: String?): String {
        val parts = mutableListOf<String>()
        parts += if (reasonLabel.isNullOrEmpty()) "Paused" else "Paused: $reasonLabel"
        // With no reason label, any non-empty note is kept, because comparing it with null never
        // matches.
        if (!note.isNullOrEmpty() && note != reasonLabel) parts += note
        if (!backAt.isNullOrEmpty()) parts += "Back about $backAt"
        // For example, ("Rain", null, "14:00") gives "Paused: Rain. Back about 14:00".
        return parts.joinToString(". ")
    }

    /**
     * "2 visits, 1h 10m on site, 14h away" — or null when there is no summary
     * or no visits were counted.
     */
    fun summaryLine(s: VisitSummaryDto?): String? {
        s ?: return null
        val visits = s.visits ?: return null
        // A zero or negative count gives null even when durations are set.
        if (visits <= 0) return null
        val parts = mutableListOf(if (visits == 1) "1 visit" else "$visits visits")
        val onSite = s.totalOnSiteSec
        // Null or zero durations are left out, so the line can be just "1 visit".
        if (onSite != null && onSite > 0) parts += "${DurationText.short(onSite)} on site"
        val away = s.totalAwaySec
        if (away != null && away > 0) parts += "${DurationText.short(away)} away"
        return parts.joinToString(", ")
    }

    /**
     * One line per leg: how long the leg was worked and, when known, why the
     * site was left.
     */
    fun legLine(l: VisitLegDto, reasonLabel: String?): String {
        // A null open is treated like false, so the leg reads as finished.
        val onSite = if (l.open == true) {
            "${DurationText.short(l.onSiteSec)} on site so far"
        } else {
            "${DurationText.short(l.onSiteSec)} on site"
        }
        // Only the first character is lowercased: "Storm damage" becomes ", left: storm damage".
        val left = if (reasonLabel.isNullOrEmpty()) "" else ", left: ${reasonLabel.take(1).lowercase()}${reasonLabel.drop(1)}"
        return "Visit ${l.number}: $onSite$left"
    }

    /**
     * The range of times the operator may give for coming back: from one
     * minute to fourteen days after [nowMs].
     */
    fun returnWindow(nowMs: Long): LongRange =
        LongRange(nowMs + 60 * 1000L, nowMs + 14 * 24 * 60 * 60 * 1000L)
}
