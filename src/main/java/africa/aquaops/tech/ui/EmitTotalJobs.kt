/*
 * Streams the session user's total job count by summing per-status counts, or emits a single 0
 * without a session.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.Session
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend fun FlowCollector<Int>.emitTotalJobs(me: Session?) {
    emitAll(
        if (me == null) {
            flowOf(0)
        } else {
            // No rows sum to 0.
            Graph.db.jobs().observeStatusCounts(me.user.id).map { rows -> rows.sumOf { it.n } }
        }
    )
}
