/*
 * Describes one file record for kotlinx.serialization, in which only id is required.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take these defaults, so kind falls back to photo.
 */
@Serializable
data class FileDto(
    val id: String,
    val category: String = "",
    val categoryLabel: String = "",
    val kind: String = "photo",
    val caption: String? = null,
    val mimeType: String = "",
    val createdAt: String = "",
    val takenAt: String? = null,
    val uploaderName: String? = null,
    val url: String = "",
)
