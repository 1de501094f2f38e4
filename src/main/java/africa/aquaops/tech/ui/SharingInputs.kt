package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.tracking.ActiveJob
import africa.aquaops.tech.tracking.TrackingStatus

/** Bundles the combined sharing inputs into one list. */
internal fun sharingInputs(
    list: List<ActiveJob>,
    reply: ConfigReply?,
    session: Session?,
    status: TrackingStatus,
    l: Long?,
): List<Any?> =
    listOf(list, reply, session, status, l)
