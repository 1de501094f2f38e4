package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobRow

/** Map one [JobRow] to a regular list row. */
internal val jobListRow: suspend (JobRow) -> ListRow = { ListRow.Job(it) }
