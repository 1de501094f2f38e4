/*
 * Describes one part record linked to a job, serializable with kotlinx.serialization.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Only id and jobId lack defaults, so input missing any other key still decodes, with timestamps
 * kept as plain strings.
 */
@Serializable
data class PartDto(
    val id: String,
    val jobId: String,
    val itemId: String? = null,
    val itemCode: String? = null,
    val description: String = "",
    val unit: String = "each",
    val unitLabel: String? = null,
    val quantityMilli: Int = 0,
    val locationId: String? = null,
    val locationName: String? = null,
    val note: String? = null,
    val usedAt: String = "",
    val removedAt: String? = null,
    val removedReason: String? = null,
    val billed: Boolean = false,
    val updatedAt: String = "",
)
