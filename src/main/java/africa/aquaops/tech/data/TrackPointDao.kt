package africa.aquaops.tech.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Because insertAll ignores conflicts, a point whose (jobId, recordedAt) is already stored is
 * silently dropped, and the stored row is kept. Counts and deletes here span every user; only
 * [all] filters by userId.
 */
@Dao
interface TrackPointDao {

    /** Batch insert; a single sample inserts a one-element list. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(rows: List<TrackPointRow>)

    /** All stored points for a tech, oldest first. */
    @Query("SELECT * FROM track_points WHERE userId = :userId ORDER BY recordedAt ASC")
    suspend fun all(userId: String): List<TrackPointRow>

    /** Live stored count, reactive. */
    @Query("SELECT COUNT(*) FROM track_points")
    fun observeCount(): Flow<Int>

    /** Drops every stored point of one job. */
    @Query("DELETE FROM track_points WHERE jobId = :jobId")
    suspend fun clearJob(jobId: String)

    /**
     * Removes every stored point of every user and job, unlike [clearJob] and [clearExcept].
     */
    @Query("DELETE FROM track_points")
    suspend fun clear()

    /** Number of points currently stored. */
    @Query("SELECT COUNT(*) FROM track_points")
    suspend fun count(): Int

    /** Drop the [n] oldest points. */
    @Query("DELETE FROM track_points WHERE recordedAt IN (SELECT recordedAt FROM track_points ORDER BY recordedAt ASC LIMIT :n)")
    suspend fun dropOldest(n: Int)

    /** Drop exactly the given [times] of one job. */
    @Query("DELETE FROM track_points WHERE jobId = :jobId AND recordedAt IN (:times)")
    suspend fun delete(jobId: String, times: List<String>)

    /** Retain only the points of the jobs in [keep] and drop every other stored point. */
    @Query("DELETE FROM track_points WHERE jobId NOT IN (:keep)")
    suspend fun clearExcept(keep: List<String>)
}
