package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobRow

/** Separator generator: a header row before the first job of each date group. */
internal fun separatorFor(
    headerOf: (JobRow) -> String?,
): suspend (ListRow?, ListRow?) -> ListRow? = { before, after ->
    val row = (after as? ListRow.Job)?.row
    val header = row?.let(headerOf)
    if (header == null) null
    else {
        // A missing or non-job row before always starts a group, so a header is inserted.
        val prev = (before as? ListRow.Job)?.row?.let(headerOf)
        if (header != prev) ListRow.Header(header) else null
    }
}
