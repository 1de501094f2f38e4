package africa.aquaops.tech.ui

import africa.aquaops.tech.data.StatusCount

// Total jobs is the sum of the by-status counts.
private val List<StatusCount>.totalJobs: Int get() = sumOf { it.n }
