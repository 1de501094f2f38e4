package africa.aquaops.tech.domain

/** A stored point waiting to be sent; [jobId] is "" for the duty key. */
data class PendingPoint(
    val jobId: String,
    val recordedAt: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Int?,
    val headingDeg: Int?,
    val speedMps: Double?,
    val isMock: Boolean?,
    val provider: String?,
)
