/*
 * Room entity for the jobs table keyed by job id. JobIndex.row fills it, and JobIndex.dto reads
 * back only its json column.
 */
package africa.aquaops.tech.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Denormalised index row for a job. */
@Entity(
    tableName = "jobs",
    indices = [Index("assignedTo", "status", "scheduledAt"), Index("updatedAt"), Index("completedAt")],
)
/**
 * The composite index leads with assignedTo, then status and scheduledAt, serving lookups that
 * filter from the left; updatedAt and completedAt are indexed alone.
 */
data class JobRow(
    @PrimaryKey val id: String,
    val number: String,
    val clientId: String?,
    val clientName: String,
    val siteId: String?,
    val siteName: String,
    val siteAddress: String?,
    val lat: Double?,
    val lon: Double?,
    val assetName: String?,
    val serviceType: String,
    val status: String,
    val priority: String,
    val summary: String?,
    val scheduledAt: String?,
    val assignedTo: String?,
    val startedAt: String?,
    val completedAt: String?,
    val updatedAt: String,
    val sentBack: Int = 0,
    val searchText: String,
    val json: String,
)
