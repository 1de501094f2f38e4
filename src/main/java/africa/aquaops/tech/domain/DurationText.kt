/*
 * Formats a second count as short English duration text, using integer division so leftover
 * seconds are dropped.
 */
package africa.aquaops.tech.domain

object DurationText {
    /** "less than a minute", "5 min", "1 h", "1 h 15 min". */
    fun short(sec: Int?): String {
        if (sec == null || sec < 0) return ""
        if (sec < 60) return "less than a minute"
        val m = sec / 60
        if (m < 60) return "$m min"
        val h = m / 60
        val r = m % 60
        // For example, 3900 s gives 65 min, which becomes "1 h 05 min".
        return if (r == 0) "$h h" else "$h h ${r.toString().padStart(2, '0')} min"
    }
}
