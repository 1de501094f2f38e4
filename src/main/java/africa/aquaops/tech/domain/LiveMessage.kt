package africa.aquaops.tech.domain

import africa.aquaops.tech.data.InboxItem

/**
 * A message on the live push socket, decoded into something the UI layer can apply to
 * domain state.
 *
 * Three things arrive on the same socket, and they stay three things:
 *  - [Change]: "this data changed";
 *  - [Notify]: an inbox notification;
 *  - [Unread]: the unread count.
 *
 * [Ready] is the server's greeting for the stream. Everything else (malformed frames,
 * unknown frame types) is [Ignored] rather than an error: a frame the client cannot use
 * must cost it nothing.
 */
sealed interface LiveMessage {

    /**
     * The server accepted the stream. [seq] is the latest stream seq, or null when the
     * frame carries none.
     */
    data class Ready(
        val seq: Long?,
        val resumed: Boolean,
        val replayed: Int,
        val resync: Boolean,
    ) : LiveMessage

    /** Data under a scope changed; [topic] is the family ("boundaries", "terms", ...). */
    data class Change(
        val topic: String,
        val action: String,
        val id: String?,
        val by: String?,
        val at: String?,
        /** Stream position of this message, null on frames that carry none. */
        val seq: Long? = null,
        /** The job this message is about, when it is job-scoped. */
        val jobId: String? = null,
        /**
         * The aggregates this one message is about, e.g. `["jobs"]` or
         * `["jobs", "dashboard"]`. Empty means "fall back to topic".
         */
        val parts: List<String> = emptyList(),
        /** True when the frame is marked as replayed rather than live. */
        val replay: Boolean = false,
    ) : LiveMessage

    /** A notification to show, decoded but not yet decided. */
    data class Notify(
        val silent: Boolean,
        val item: InboxItem,
        val unread: Int?,
    ) : LiveMessage

    /** The unread count, for the bell. */
    data class Unread(val count: Int) : LiveMessage

    /** A frame that carries nothing usable. */
    data object Ignored : LiveMessage
}
