package africa.aquaops.tech.domain

/** A recorded location point. */
data class KeptPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Int?,
    val headingDeg: Int?,
    val speedMps: Double?,
    val recordedAt: String,
    val isMock: Boolean = false,
    val provider: String? = null,
)
