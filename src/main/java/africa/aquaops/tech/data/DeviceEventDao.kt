/*
 * Room DAO for the device_events queue: rows are inserted, read per user oldest-first in limited
 * batches, then deleted by id, while counting and trimming span every user.
 */
package africa.aquaops.tech.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Local store for the queued device events.
 */
@Dao
interface DeviceEventDao {
    /**
     * REPLACE makes re-inserting an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: DeviceEventRow)

    /**
     * Ties on the text timestamp at fall back to id, keeping batch order repeatable.
     */
    @Query(
        "SELECT * FROM device_events WHERE userId = :userId " +
            "ORDER BY at ASC, id ASC LIMIT :limit",
    )
    suspend fun oldest(userId: String, limit: Int): List<DeviceEventRow>

    @Query("DELETE FROM device_events WHERE id IN (:ids)")
    suspend fun delete(ids: List<String>)

    @Query("DELETE FROM device_events")
    suspend fun clear()

    /** Drop the oldest [n] rows regardless of user. */
    @Query(
        "DELETE FROM device_events WHERE id IN " +
            "(SELECT id FROM device_events ORDER BY at ASC, id ASC LIMIT :n)",
    )
    suspend fun dropOldest(n: Int)

    /**
     * Room re-emits the count whenever device_events changes.
     */
    @Query("SELECT COUNT(*) FROM device_events")
    fun observeCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM device_events")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM device_events WHERE type = :type")
    suspend fun countOfType(type: String): Int
}
