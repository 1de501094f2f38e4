package africa.aquaops.tech.domain

sealed interface Cta {
    /** Opens in the browser. Built only from an https:// target, never custom-scheme. */
    data class Browser(val url: String) : Cta
    data object Profile : Cta
    data object Inbox : Cta
    data object Jobs : Cta
    data class Job(val id: String) : Cta
    data object None : Cta // a target this build cannot resolve is never acted on

    companion object {
        /**
         * Any 36 hex digits or hyphens in any order, hex in either case, with an optional trailing
         * slash.
         */
        private val job = Regex("^/jobs/([0-9a-fA-F-]{36})/?$")

        /**
         * Resolve a notification target to a CTA. Only these four route shapes are acted on; anything
         * else, including a client://custom scheme, resolves to None and is never followed.
         */
        fun of(target: String?): Cta {
            // A null or blank target becomes "", which matches no shape and resolves to None.
            val t = target?.trim().orEmpty()
            if (t.startsWith("https://") && t.length > 8 && !t.any(Char::isWhitespace)) return Browser(t)
            return when {
                t == "/profile" -> Profile
                t == "/notifications" -> Inbox
                t == "/jobs" || t == "/jobs/" -> Jobs
                job.matches(t) -> Job(job.matchEntire(t)!!.groupValues[1])
                else -> None
            }
        }
    }
}
