package africa.aquaops.tech.domain

// pure algorithms for the announcement engine. the display kind is derived from a
// message's flags, then the active queue is ordered by (severity rank asc, then newest
// first).
object Announcements {

    /**
     * branch order matters: requireAcknowledge wins over non-dismissible, and a non-dismissible
     * critical message is a persistent banner, not a modal.
     */
    fun kindOf(a: Announcement): AnnouncementKind = when {
        a.requireAcknowledge -> AnnouncementKind.MODAL_ACKNOWLEDGE
        !a.dismissible -> AnnouncementKind.BANNER_PERSISTENT
        // only the exact string "info" becomes a banner; any other severity, unknown ones
        // included, is a dismissible modal.
        a.severity == "info" -> AnnouncementKind.BANNER_DISMISSIBLE
        else -> AnnouncementKind.MODAL_DISMISSIBLE
    }

    internal fun rank(s: String): Int = Notices.rank(s)

    // locally-closed messages never show; sort by (severity rank, createdAt desc).
    fun queue(list: List<Announcement>, local: AnnouncementLocal): List<Announcement> =
        list.asSequence()
            .filter { it.id !in local.closed }
            .sortedWith(
                compareBy<Announcement> { rank(it.severity) }
                    .thenByDescending { it.createdAt },
            )
            .toList()

    // the top blocking message (acknowledge-gated or dismissible modal), if any.
    fun modal(queue: List<Announcement>): Announcement? = queue.firstOrNull {
        // queue order decides, so the lowest rank, then newest, modal is picked.
        val k = kindOf(it)
        k == AnnouncementKind.MODAL_ACKNOWLEDGE || k == AnnouncementKind.MODAL_DISMISSIBLE
    }

    fun banners(queue: List<Announcement>): List<Announcement> = queue.filter {
        val k = kindOf(it)
        k == AnnouncementKind.BANNER_PERSISTENT || k == AnnouncementKind.BANNER_DISMISSIBLE
    }

    /**
     * unknown severities fall back to the info tone.
     */
    fun tone(severity: String): String = when (severity) {
        "critical" -> "danger"
        "warning" -> "warning"
        else -> "info"
    }
}
