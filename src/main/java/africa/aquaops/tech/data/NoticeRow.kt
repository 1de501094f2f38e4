package africa.aquaops.tech.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A notice stored on the device. */
@Entity(tableName = "notices") data class NoticeRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val createdAt: String,
)
