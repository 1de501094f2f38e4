package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobRow

/** One row of the job list: either a section header or a job. */
sealed interface ListRow {
    /**
     * Wraps a plain title string; a header carries no job data.
     */
    data class Header(val text: String) : ListRow

    /**
     * Wraps a JobRow so jobs and headers can share one list.
     */
    data class Job(val row: JobRow) : ListRow
}
