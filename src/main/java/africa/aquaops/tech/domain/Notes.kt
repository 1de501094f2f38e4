package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TimelineEntry

/** Pure helpers for the job-Notes thread. A thread is a root note plus the
 *  notes whose `replyTo` points directly at it. */
object Notes {
    /** Group every root note (replyTo null, or a dangling replyTo not present
     *  among the notes, treated as standalone) followed by the notes that reply
     *  to it directly. Roots newest-first; replies oldest-first within a
     *  thread. */
    fun threads(timeline: List<TimelineEntry>): List<NoteThread> {
        val notes = timeline.filter { it.kind == "note" }
        val noteIds = notes.map { it.id }.toSet()
        // A replyTo naming a note absent from this timeline makes that note a root, so it still
        // shows.
        val roots = notes.filter { it.replyTo == null || it.replyTo !in noteIds }
        val repliesByRoot = notes.filter { it.replyTo != null && it.replyTo in noteIds }
            .groupBy { it.replyTo!! }
        // Unparseable timestamps count as 0, so such roots sort last and such replies first.
        return roots.sortedByDescending { Iso.parse(it.at) ?: 0L }
            .map { root ->
                NoteThread(
                    note = root,
                    replies = (repliesByRoot[root.id] ?: emptyList()).sortedBy { Iso.parse(it.at) ?: 0L },
                )
            }
    }

    /** The entry to POST a reply against: the entry's own replyTo if it has
     *  one, otherwise the entry's own id. */
    fun rootOf(target: TimelineEntry): String = target.replyTo ?: target.id

    /** One-line plain-text preview of a note body for the collapsed thread row. */
    fun snippet(body: String?, max: Int = 90): String {
        val t = (body ?: "").replace(Regex("\\s+"), " ").trim()
        // take(max - 1) leaves room for the ellipsis: a 100-char body with max 90 gives 89 chars
        // plus "…".
        return if (t.length > max) t.take(max - 1).trimEnd() + "…" else t
    }

    /** "3h ago" for anything under a day old, otherwise "YYYY-MM-DD HH:mm". */
    fun whenText(iso: String, nowMs: Long): String {
        val ms = Iso.parse(iso) ?: return iso.take(16).replace('T', ' ')
        val ago = nowMs - ms
        // 86_400_000 ms is 24 hours; future times also land here.
        return if (ago < 86_400_000L) DayText.ago(ms, nowMs)
        else "${iso.take(10)} ${iso.substring(11, 16)}"
    }
}
