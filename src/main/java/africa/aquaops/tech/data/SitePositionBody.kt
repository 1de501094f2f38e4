package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// Site-position payload; `confirmReplace` is optional and defaults to null.
@Serializable
data class SitePositionBody(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Int,
    val recordedAt: String,
    val confirmReplace: Boolean? = null
)
