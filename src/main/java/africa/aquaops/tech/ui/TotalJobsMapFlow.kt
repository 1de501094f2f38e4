/*
 * Gives a private total of job counts across all status entries.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.StatusCount

/**
 * Adds each entry's n; an empty list gives 0.
 */
private val List<StatusCount>.totalJobs: Int get() = sumOf { it.n }
