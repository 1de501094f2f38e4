package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.tracking.ActiveJob
import africa.aquaops.tech.tracking.TrackingStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<SharingUi>.emitSharing(
    x: List<Any?>
) {
    // Positions are fixed: active jobs, config, session, tracking status, sent time. The unchecked
    // casts depend on this order.
    val activeList = x[0] as List<ActiveJob>
    val cf = x[1] as? ConfigReply
    val u = x[2] as? Session
    val st = x[3] as TrackingStatus
    val sentAt = x[4] as? Long
    emitAll(
        if (cf == null || u == null) {
            kotlinx.coroutines.flow.flowOf(
                SharingUi(
                    emptyList(), emptyList(), st.phase, st.accuracyM, 0, sentAt, false,
                )
            )
        } else {
            val source = Graph.db.jobs().observeWithStatus(u.user.id, cf.config.tracking.activeStatuses)
            SharingUiFlow(source, activeList, st, sentAt)
        }
    )
}
