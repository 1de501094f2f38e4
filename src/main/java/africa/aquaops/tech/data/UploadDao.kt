package africa.aquaops.tech.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface UploadDao {
  /**
   * Inserting a row whose id already exists overwrites it, including its state and attempt count.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(row: UploadRow)
  @Query("SELECT COUNT(*) FROM uploads") fun observeCount(): Flow<Int>
  @Query("SELECT COUNT(*) FROM uploads WHERE state = 'queued'") fun observeQueued(): Flow<Int>
  @Query("SELECT COUNT(*) FROM uploads WHERE state = 'queued'") suspend fun queued(): Int
  // Per-site uploads, reactive so the UI updates as soon as evidence is captured offline.
  @Query("SELECT * FROM uploads WHERE jobId = :jobId")
  fun observeFor(jobId: String): Flow<List<UploadRow>>
  @Query("SELECT COUNT(*) FROM uploads WHERE jobId = :jobId")
  suspend fun queuedFor(jobId: String): Int
  /**
   * Oldest createdAt comes first; null when nothing is queued.
   */
  @Query("SELECT * FROM uploads WHERE state = 'queued' ORDER BY createdAt ASC LIMIT 1") suspend fun next(): UploadRow?
  @Query("DELETE FROM uploads WHERE id = :id") suspend fun delete(id: String)
  /**
   * Keeps the row queued for another pass, adds one attempt and stores the latest error.
   */
  @Query("UPDATE uploads SET state = 'queued', attempts = attempts + 1, error = :error WHERE id = :id") suspend fun bump(id: String, error: String?)
  /**
   * Leaves attempts unchanged, so it still shows how many tries came before the failure.
   */
  @Query("UPDATE uploads SET state = 'failed', error = :error WHERE id = :id") suspend fun fail(id: String, error: String)
  // Re-arm a failed upload for another attempt: reset its attempt count and clear the error.
  @Query("UPDATE uploads SET state = 'queued', attempts = 0, error = NULL WHERE id = :id")
  suspend fun retry(id: String)
  @Query("SELECT * FROM uploads WHERE jobId = :jobId") suspend fun ofJob(jobId: String): List<UploadRow>
  @Query("SELECT * FROM uploads ORDER BY createdAt DESC") fun observeAll(): Flow<List<UploadRow>>
  @Query("SELECT * FROM uploads ORDER BY createdAt DESC") suspend fun all(): List<UploadRow>
  @Query("DELETE FROM uploads") suspend fun clear()
}
