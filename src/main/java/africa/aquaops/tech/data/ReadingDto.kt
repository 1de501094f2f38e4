package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** A sensor reading. */
@Serializable
data class ReadingDto(
    val id: String,
    val assetId: String? = null,
    val jobId: String? = null,
    val parameter: String = "",
    val value: Double = 0.0,
    val takenAt: String = "",
    val label: String? = null,
    val unit: String? = null,
    val decimals: Int? = null,
    val status: String? = null,
)
