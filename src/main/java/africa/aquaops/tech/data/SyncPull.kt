/*
 * Holds one decoded page of pulled sync data, with paging state and changed or removed records.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to null, false, empty text or empty lists.
 */
@Serializable
data class SyncPull(
    val cursor: String? = null,
    val hasMore: Boolean = false,
    val serverTime: String = "",
    val jobs: List<JobDto> = emptyList(),
    val clients: List<ClientDto> = emptyList(),
    val sites: List<SiteDto> = emptyList(),
    val removedJobIds: List<String> = emptyList(),
    val readings: List<ReadingDto> = emptyList(),
    val parts: List<PartDto> = emptyList(),
)
