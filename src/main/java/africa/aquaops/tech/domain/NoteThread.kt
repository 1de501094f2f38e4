package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TimelineEntry

/** A note together with its replies. */
data class NoteThread(val note: TimelineEntry, val replies: List<TimelineEntry>)
