package africa.aquaops.tech.data

import androidx.room.Entity

/**
 * Room row for a buffered GPS point, keyed by ([jobId], [recordedAt]).
 *
 * [isMock] / [provider] are null when the value is not known.
 */
@Entity(tableName = "track_points", primaryKeys = ["jobId", "recordedAt"])
data class TrackPointRow(
    val jobId: String,
    /** Capture time of the point. */
    val recordedAt: String,
    val userId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Int?,
    val headingDeg: Int?,
    val speedMps: Double?,
    val isMock: Boolean? = null,
    val provider: String? = null,
)
