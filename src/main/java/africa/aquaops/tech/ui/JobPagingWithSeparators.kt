package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.domain.JobFilter
import androidx.paging.PagingData
import androidx.paging.insertSeparators
import androidx.paging.map

/** Map a PagingData<JobRow> into PagingData<ListRow>, injecting separator
 *  headers between date groups via insertSeparators. */
internal fun jobPagingWithSeparators(
    pd: PagingData<JobRow>, cfg: ConfigReply, filter: JobFilter,
): PagingData<ListRow> {
    // Time is read once per PagingData, so all its rows group against the same now.
    val headerOf = jobHeaderOf(cfg, filter, System.currentTimeMillis())
    return pd.map(jobListRow).insertSeparators(generator = separatorFor(headerOf))
}
