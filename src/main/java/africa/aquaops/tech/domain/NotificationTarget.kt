/*
 * Maps a tapped inbox item to a destination, checking in order: a job id in the link, then an
 * invalid-address event or a profile link, then the first job ref, else None.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.InboxItem

/** Where a tapped notification should lead. Pure. */
object NotificationTarget {
    /**
     * Only the start is anchored, so "/jobs/<36-char id>/notes" also yields the id.
     */
    private val jobLink = Regex("^/jobs/([0-9a-fA-F-]{36})")

    fun of(item: InboxItem): Target {
        item.link?.let { jobLink.find(it)?.let { m -> return Target.Job(m.groupValues[1]) } }
        if (item.meta?.type == "email.my_address_invalid" || item.event == "email.my_address_invalid" ||
            item.link?.startsWith("/profile") == true) return Target.Profile
        item.meta?.refs?.firstOrNull { it.kind == "job" }?.let { return Target.Job(it.id) }
        return Target.None
    }
}
