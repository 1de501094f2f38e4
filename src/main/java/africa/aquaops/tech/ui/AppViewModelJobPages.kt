/*
 * Builds the paged job list: JobQuery.build turns the filter, config, user id and day bounds into
 * a query, a Pager loads it through pagedJobs, and withSeparators then decorates the pages using
 * config and filter. emitAll keeps the collector suspended on the chosen flow until it ends or
 * collection is cancelled.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.JobFilter
import africa.aquaops.tech.domain.JobQuery

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Paged job list for the current filter; empty until config and the signed-in user are known.
internal suspend fun FlowCollector<PagingData<ListRow>>.emitJobPages(value: AppViewModel.Quad<JobFilter, ConfigReply?, Session?, DayBounds>) {
    val (f, cfg, me, days) = value
    val flow: Flow<PagingData<ListRow>> = if (cfg != null && me != null) {
        val q = JobQuery.build(cfg.config, me.user.id, f, days)
        // The first load takes 60 rows, two pages of 30. A further page is requested once the user
        // scrolls within 20 rows of the loaded end.
        val pager = Pager(
            PagingConfig(pageSize = 30, prefetchDistance = 20, enablePlaceholders = false, initialLoadSize = 60),
        ) { pagedJobs(q) }.flow
        pager.withSeparators(cfg, f)
    } else {
        flowOf(PagingData.empty())
    }
    emitAll(flow)
}
