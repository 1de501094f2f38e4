package africa.aquaops.tech.domain

// client-local dismissal + receipt state for announcements. a message that doesn't
// require acknowledgement can be closed locally and stops returning. seen/closed ids
// are pruned once they no longer appear in the server feed and have no queued receipt.
// the outbox queues receipts until they are sent.
data class AnnouncementLocal(
    val closed: Set<String> = emptySet(),
    val seen: Set<String> = emptySet(),
    val outbox: Set<String> = emptySet(),
) {
    /**
     * an id already in seen returns the same state, so repeated views queue no second seen
     * receipt.
     */
    fun markSeen(id: String): AnnouncementLocal =
        if (id in seen) this
        else copy(seen = seen + id, outbox = outbox + Receipts.entry(id, "seen"))

    // closes locally; a message that requires acknowledgement stays open until acknowledged.
    fun dismiss(a: Announcement): AnnouncementLocal =
        if (!a.dismissible || a.requireAcknowledge) this
        else copy(closed = closed + a.id, outbox = outbox + Receipts.entry(a.id, "dismiss"))

    /**
     * unlike dismiss, no flag check here: any id is closed and gets an acknowledge receipt.
     */
    fun acknowledge(id: String): AnnouncementLocal =
        copy(closed = closed + id, outbox = outbox + Receipts.entry(id, "acknowledge"))

    /**
     * entry must equal the string that was queued; an unknown entry leaves the outbox unchanged.
     */
    fun sent(entry: String): AnnouncementLocal = copy(outbox = outbox - entry)

    // keep an id while it is still in the live feed *or* a receipt is still queued for it.
    fun pruned(listed: Set<String>): AnnouncementLocal {
        // entries that idOf cannot map (null) protect no id from pruning.
        val waiting = outbox.mapNotNull { Receipts.idOf(it) }.toSet()
        val keep = listed + waiting
        return copy(
            closed = closed.filter { it in keep }.toSet(),
            seen = seen.filter { it in keep }.toSet(),
        )
    }
}
