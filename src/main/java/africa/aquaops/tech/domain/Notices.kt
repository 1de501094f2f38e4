package africa.aquaops.tech.domain

/** Pure sign-in policy: which single notice to show. A dismissible notice
 *  that's been closed is filtered out, then the most severe of the remainder
 *  wins (critical, then warning, then anything else). */
object Notices {
    fun rank(severity: String): Int = when (severity) {
        "critical" -> 0
        "warning" -> 1
        else -> 2
    }

    fun forSignIn(all: List<PolicyNotice>, closed: Set<String>): PolicyNotice? {
        // Non-dismissible notices stay visible even when their id is in closed.
        val visible = all.filter { !(it.dismissible && it.id in closed) }
        // Ties keep input order; null when nothing is visible.
        return visible.minByOrNull { rank(it.severity) }
    }
}
