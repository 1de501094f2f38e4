package africa.aquaops.tech.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * created_at is text and queries order by it, so its format must sort by time when compared as a
 * string.
 */
@Entity(tableName = "uploads")
data class UploadRow(
  @PrimaryKey val id: String,
  @ColumnInfo(name = "job_id") val jobId: String,
  val kind: String,
  val category: String?,
  val caption: String?,
  val path: String,
  val takenAt: String?,
  val signerName: String?,
  val signerRole: String?,
  @ColumnInfo(name = "created_at") val createdAt: String,
  // Sync state: 'queued' = pending/being attempted, 'failed' = stuck after [attempts] tries.
  val state: String = "queued",
  val attempts: Int = 0,
  val error: String? = null,
  @ColumnInfo(name = "replaces_id") val replacesId: String? = null,
)
