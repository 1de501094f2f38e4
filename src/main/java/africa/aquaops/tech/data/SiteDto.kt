package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// A customer site; its position is null until one has been set.
@Serializable
data class SiteDto(
    val id: String,
    val name: String = "",
    val address: String? = null,
    val city: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationNote: LocationNoteDto? = null,
    val accessNotes: String? = null,
    val contactPhone: String? = null,
)
