/*
 * Streams dashboard tiles for the signed-in user from a config, a session and day bounds. It emits
 * one empty list when either config or session is null. Otherwise it joins three live job queries
 * and rebuilds the tiles with Summary.tiles.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.Stage
import africa.aquaops.tech.domain.Summary
import africa.aquaops.tech.domain.Tile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<Tile>>.emitTiles(
    inputs: Triple<ConfigReply?, Session?, DayBounds>
) {
    val (cfg, me, days) = inputs
    emitAll(
        if (cfg == null || me == null) {
            // An empty list is still emitted, so collectors get a value instead of waiting.
            flowOf(emptyList())
        } else {
            val c = cfg.config
            val bookedKeys = Lifecycle.statusesOf(c, Stage.BOOKED)
            val doneKeys = Lifecycle.statusesOf(c, Stage.DONE)
            // combine waits for each query to emit once, then recomputes on any later emission; a
            // repeated status in counts keeps the last row's n.
            combine(
                Graph.db.jobs().observeStatusCounts(me.user.id),
                Graph.db.jobs().observeOverdue(me.user.id, bookedKeys, days.todayStart),
                Graph.db.jobs().observeDoneSince(me.user.id, doneKeys, days.sevenDaysAgo),
            ) { counts, overdue, done7 -> Summary.tiles(c, counts.associate { it.status to it.n }, overdue, done7) }
        }
    )
}
