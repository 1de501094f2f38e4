/*
 * Serializable location record; when decoding, only id is required and the other fields fall back
 * to their defaults.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationDto(
    val id: String,
    val name: String = "",
    val kind: String = "",
    val assignedTo: String? = null,
)
