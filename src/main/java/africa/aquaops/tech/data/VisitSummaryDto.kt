/*
 * Holds a serializable visit summary: visit count, on-site and away seconds, timestamps, and
 * current state.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Null defaults make every key optional when decoding.
 */
@Serializable
data class VisitSummaryDto(
    val visits: Int? = null,
    val totalOnSiteSec: Int? = null,
    val totalAwaySec: Int? = null,
    val firstArrivalAt: String? = null,
    val lastLeftAt: String? = null,
    val onSite: Boolean? = null,
    val paused: PausedDto? = null
)
