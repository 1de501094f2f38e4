package africa.aquaops.tech.domain

object RealtimePlan {

    /** Ids must be real UUIDs to be used; anything else is dropped. */
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /** The refetch a [LiveMessage.Change] asks for on this phone. [me] is the signed-in user:
     *  changes made by me are skipped, except settings, which always refetch. */
    fun plan(m: LiveMessage.Change, me: String?): List<Refetch> {
        // A change with no author is never skipped.
        if (m.by != null && m.by == me && m.topic != "settings") return emptyList()
        // Topics match exactly, so a different spelling falls to the ignored branch.
        return when (m.topic) {
            "jobs" -> buildList {
                // A deleted job is evicted by id; the delta runs either way.
                val id = (m.jobId ?: m.id)?.takeIf { uuid.matches(it) }
                // A missing or non-UUID id adds nothing here, so only the delta follows.
                if (id != null) add(if (m.action == "deleted") Refetch.Forget(id) else Refetch.Job(id))
                // The delta is added even when there is no usable id.
                add(Refetch.Delta)
            }
            "announcements" -> listOf(Refetch.Announcements)
            "settings" -> listOf(Refetch.Config)
            "assets", "maintenance", "clients" -> listOf(Refetch.Delta)
            else -> emptyList() // unknown topic, ignored
        }
    }

    /** Whether the socket lost events and the caller must full-resync rather than trust it. */
    fun needsFullResync(m: LiveMessage.Ready): Boolean = m.resync

    /** Drops duplicate refetches from one batch, keeping first-seen order. */
    fun merge(plans: List<Refetch>): List<Refetch> = plans.distinct()
}
