package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// The job's site visits: one leg per arrival, with their totals.
@Serializable
data class VisitsDto(
    val legs: List<VisitLegDto> = emptyList(),
    val summary: VisitSummaryDto? = null,
)
