package africa.aquaops.tech.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * createdAt is text and queries order by it, so its format must sort by time when compared as a
 * string.
 */
@Entity(tableName = "uploads", indices = [Index("jobId")])
data class UploadRow(
  @PrimaryKey val id: String,
  val jobId: String,
  val kind: String,
  val category: String?,
  val caption: String?,
  val path: String,
  val takenAt: String?,
  val signerName: String?,
  val signerRole: String?,
  val createdAt: String,
  // Sync state: 'queued' = pending/being attempted, 'failed' = stuck after [attempts] tries.
  val state: String = "queued",
  val attempts: Int = 0,
  val error: String? = null,
  val replacesId: String? = null,
)
