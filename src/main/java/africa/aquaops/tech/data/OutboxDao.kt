package africa.aquaops.tech.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface OutboxDao {

    /** Newest-first. */
    @Query("SELECT * FROM outbox ORDER BY seq DESC")
    fun observeAll(): Flow<List<OutboxRow>>

    /**
     * Counts refused rows as well as pending ones.
     */
    @Query("SELECT COUNT(*) FROM outbox") fun observeCount(): Flow<Int>

    /** How many intents are still pending. */
    @Query("SELECT COUNT(*) FROM outbox WHERE state = 'pending'") fun observePendingCount(): Flow<Int>

    /** How many intents were refused. */
    @Query("SELECT COUNT(*) FROM outbox WHERE state = 'rejected'") fun observeRefusedCount(): Flow<Int>

    /** The queue in replay order, flattened to just its ids. */
    @Query("SELECT id FROM outbox ORDER BY seq") fun observeIds(): Flow<List<String>>

    /** The pending ids, in replay order. */
    @Query("SELECT id FROM outbox WHERE state = 'pending' ORDER BY seq") fun observePendingIds(): Flow<List<String>>

    /** The job ids of all queued intents, in replay order. */
    @Query("SELECT jobId FROM outbox WHERE jobId IS NOT NULL ORDER BY seq")
    fun observeJobIds(): Flow<List<String>>

    /** The pending job ids, in replay order. */
    @Query("SELECT jobId FROM outbox WHERE state = 'pending' AND jobId IS NOT NULL ORDER BY seq")
    fun observePendingJobIds(): Flow<List<String>>

    /** Matches on both jobId and intent type. */
    @Query("SELECT COUNT(*) FROM outbox WHERE jobId = :jobId AND type = :type") suspend fun countFor(jobId: String, type: String): Int

    /**
     * One-shot read for suspend callers. The observe variants emit again on every change to the
     * table.
     */
    @Query("SELECT COUNT(*) FROM outbox WHERE state = 'pending'") suspend fun pendingCount(): Int

    @Query("SELECT COUNT(*) FROM outbox WHERE state = 'rejected'") suspend fun refusedCount(): Int

    /** When the oldest pending intent was created, or `null` if there is none. */
    @Query("SELECT createdAt FROM outbox WHERE state = 'pending' ORDER BY seq LIMIT 1") suspend fun oldestPending(): String?

    /** Pending intents, oldest first — the order they replay in. Refused ones wait for the user. */
    @Query("SELECT * FROM outbox WHERE state = 'pending' ORDER BY seq ASC LIMIT :limit")
    suspend fun first(limit: Int): List<OutboxRow>

    @Query("SELECT COUNT(*) FROM outbox") suspend fun count(): Int

    /**
     * Leave seq at 0 so Room assigns the next key. A repeated id is not rejected and adds a second
     * row.
     */
    @Insert suspend fun insert(row: OutboxRow)

    /**
     * Removes every row carrying one of the ids. An empty list deletes nothing.
     */
    @Query("DELETE FROM outbox WHERE id IN (:ids)") suspend fun delete(ids: List<String>)

    /** Removes a single row. */
    @Query("DELETE FROM outbox WHERE id = :id") suspend fun deleteOne(id: String)

    /** Counts one more attempt for each of the given rows. */
    @Query("UPDATE outbox SET attempts = attempts + 1 WHERE id IN (:ids)") suspend fun bump(ids: List<String>)

    /** Marks a row refused, with the reason. */
    @Query("UPDATE outbox SET state = 'rejected', reasonCode = :code, message = :message, canRetry = :canRetry WHERE id = :id")
    suspend fun refuse(id: String, code: String, message: String, canRetry: Int)

    /** One row by id — `null` once it is no longer in the table. */
    @Query("SELECT * FROM outbox WHERE id = :id") suspend fun get(id: String): OutboxRow?

    @Query("DELETE FROM outbox WHERE type = :type AND jobId = :jobId")
    suspend fun deleteByTypeAndJob(type: String, jobId: String)

    /**
     * Clears refused rows along with pending ones.
     */
    @Query("DELETE FROM outbox") suspend fun clear()
}
