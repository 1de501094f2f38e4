package africa.aquaops.tech.domain

/**
 * The wire shape of a receipt: one string, `id|action`.
 */
object Receipts {

    // Receipt actions.
    const val SEEN = "seen"
    const val DISMISS = "dismiss"
    /**
     * actionOf returns only these three actions, and any other action reads as null.
     */
    const val ACK = "acknowledge"

    /**
     * idOf and actionOf split this back at the first `|`, so an id containing `|` would not come
     * back whole.
     */
    fun entry(id: String, action: String): String = "$id|$action"

    /** The id before the `|`; null when there is no `|` or the id is empty. */
    fun idOf(entry: String): String? = entry.substringBefore('|', "").ifEmpty { null }

    /** The action after the `|`; null when there is no `|` or the action is unknown. */
    fun actionOf(entry: String): String? =
        entry.substringAfter('|', "").takeIf { it == SEEN || it == DISMISS || it == ACK }

    /** Seen receipts first, the rest after them. */
    fun ordered(outbox: Set<String>): List<String> = outbox.sortedBy { if (actionOf(it) == SEEN) 0 else 1 }
}
