package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.JobFilter
import africa.aquaops.tech.domain.JobQuery

import androidx.sqlite.db.SimpleSQLiteQuery

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Up to 3 ACTIVE jobs, built with the same JobQuery the job list uses.
// Empty until config and the signed-in user are known.
internal suspend fun FlowCollector<List<JobRow>>.emitActiveJobs(value: Triple<ConfigReply?, Session?, DayBounds>) {
    val (cfg, me, days) = value
    val flow: Flow<List<JobRow>> = if (cfg == null || me == null) flowOf(emptyList()) else {
        val q = JobQuery.build(cfg.config, me.user.id, JobFilter("ACTIVE"), days)
        Graph.db.jobs().observeRaw(
            SimpleSQLiteQuery("${q.sql} LIMIT 3", q.args.toTypedArray()),
        )
    }
    emitAll(flow)
}
