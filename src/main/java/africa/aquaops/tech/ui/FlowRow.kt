package africa.aquaops.tech.ui

import africa.aquaops.tech.data.TimelineEntry

/**
 * One dated group in the flow: an optional note with the replies under it, plus an
 * optional other entry.
 */
internal data class FlowRow(
    val at: String,
    val note: TimelineEntry?,
    val replies: List<TimelineEntry>,
    val other: TimelineEntry?,
)
