/*
 * Serializable note with source, set time and an optional accuracy; every field has a default.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationNoteDto(
    val source: String = "",
    val setAt: String = "",
    val accuracyM: Double? = null,
)
