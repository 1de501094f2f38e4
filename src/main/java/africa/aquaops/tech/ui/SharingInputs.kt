package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.tracking.ActiveJob
import africa.aquaops.tech.tracking.TrackingStatus

/** Bundles the combined sharing inputs into one list. */
internal fun sharingInputs(
    active: List<ActiveJob>,
    reply: ConfigReply?,
    session: Session?,
    status: TrackingStatus,
    sentAt: Long?,
): List<Any?> =
    listOf(active, reply, session, status, sentAt)
