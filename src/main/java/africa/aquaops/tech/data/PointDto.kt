/*
 * Holds one recorded location fix for serialization; coordinates and recordedAt are required,
 * while every other field is optional.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input missing them still decodes.
 */
@Serializable
data class PointDto(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Int? = null,
    val headingDeg: Int? = null,
    val speedMps: Double? = null,
    val recordedAt: String,
    val isMock: Boolean? = null,
    val provider: String? = null,
    val activity: String? = null,
)
