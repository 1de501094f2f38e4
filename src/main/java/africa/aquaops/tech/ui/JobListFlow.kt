package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.domain.JobFilter
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Paged jobs list with date-group headers inserted between groups. */
internal fun Flow<PagingData<JobRow>>.withSeparators(
    cfg: ConfigReply, filter: JobFilter,
): Flow<PagingData<ListRow>> = map { jobPagingWithSeparators(it, cfg, filter) }
