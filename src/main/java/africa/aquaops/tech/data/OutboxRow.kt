package africa.aquaops.tech.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An intent queued for the server, replayed oldest-first. */
@Entity(tableName = "outbox") data class OutboxRow(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val id: String,
    val type: String,
    /** The job this intent is about; `null` for intents with no job. */
    val jobId: String?,
    val payload: String,
    val createdAt: String,
    val attempts: Int = 0,
    /** `pending` or `rejected`. */
    val state: String = "pending",
    val reasonCode: String? = null,
    val message: String? = null,
    val canRetry: Int = 0,
    val needs: String? = null,
)
