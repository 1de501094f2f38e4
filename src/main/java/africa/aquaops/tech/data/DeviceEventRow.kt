/*
 * Room entity for one queued event, tagged with its owning userId; indexes on userId and at serve
 * the DAO's filtering and ordering.
 */
package africa.aquaops.tech.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One queued device event.
 */
@Entity(
    tableName = "device_events",
    indices = [Index("userId"), Index("at")],
)
data class DeviceEventRow(
    @PrimaryKey val id: String,
    val type: String,
    val at: String,
    val userId: String,
    val jobId: String?,
)
