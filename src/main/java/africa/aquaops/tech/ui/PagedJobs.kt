package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.domain.SqlQuery
import androidx.paging.PagingSource
import androidx.sqlite.db.SimpleSQLiteQuery

/** Run the compiled query against the jobs DAO and return a [PagingSource]. */
internal fun pagedJobs(q: SqlQuery): PagingSource<Int, JobRow> =
    Graph.db.jobs().paged(SimpleSQLiteQuery(q.sql, q.args.toTypedArray()))
