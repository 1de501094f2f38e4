/*
 * Maps the tracking bar's inputs to SharingUi. Without config or session it emits one SharingUi
 * with no job numbers, zero queued and no retry, keeping phase, accuracy and sent time; otherwise
 * it emits all of SharingUiFlow over the user's jobs in the configured active statuses.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.tracking.ActiveJob
import africa.aquaops.tech.tracking.TrackingStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<SharingUi>.emitSharing(
    inputs: List<Any?>
) {
    // Positions are fixed: active jobs, config, session, tracking status, sent time. The unchecked
    // casts depend on this order.
    val activeList = inputs[0] as List<ActiveJob>
    // as? turns a null entry into null rather than throwing.
    val reply = inputs[1] as? ConfigReply
    val session = inputs[2] as? Session
    val status = inputs[3] as TrackingStatus
    val sentAt = inputs[4] as? Long
    emitAll(
        if (reply == null || session == null) {
            flowOf(
                SharingUi(
                    emptyList(), emptyList(), status.phase, status.accuracyM, 0, sentAt, false,
                )
            )
        } else {
            val source = Graph.db.jobs().observeWithStatus(session.user.id, reply.config.tracking.activeStatuses)
            SharingUiFlow(source, activeList, status, sentAt)
        }
    )
}
