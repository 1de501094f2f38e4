package africa.aquaops.tech.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow

@Dao
interface JobDao {
    /**
     * Id breaks ties so the order is stable.
     */
    @Query(
        "SELECT * FROM jobs WHERE assignedTo = :me AND status IN (:statuses) " +
            "ORDER BY scheduledAt ASC, id ASC",
    )
    suspend fun withStatus(me: String, statuses: List<String>): List<JobRow>

    /** The row by id, with no status or draft filter. */
    @Query("SELECT * FROM jobs WHERE id = :id LIMIT 1")
    suspend fun get(id: String): JobRow?

    @Query(
        "SELECT * FROM jobs WHERE assignedTo = :me AND status IN (:statuses) " +
            "ORDER BY scheduledAt ASC, id ASC",
    )
    fun observeWithStatus(me: String, statuses: List<String>): Flow<List<JobRow>>

    /** Every job at the site. */
    @Query("SELECT * FROM jobs WHERE siteId = :siteId ORDER BY scheduledAt DESC")
    suspend fun ofSite(siteId: String): List<JobRow>

    @Query("SELECT * FROM jobs WHERE id = :id LIMIT 1")
    fun observeOne(id: String): Flow<JobRow?>

    /**
     * Dates compare as strings, so todayStart must share the stored format for ordering to hold.
     */
    @Query(
        "SELECT COUNT(*) FROM jobs WHERE assignedTo = :me AND status IN (:booked) " +
            "AND scheduledAt < :todayStart",
    )
    fun observeOverdue(me: String, booked: List<String>, todayStart: String): Flow<Int>

    /**
     * Rows with no completedAt count by scheduledAt instead.
     */
    @Query(
        "SELECT COUNT(*) FROM jobs WHERE assignedTo = :me AND status IN (:done) " +
            "AND COALESCE(completedAt, scheduledAt) >= :since",
    )
    fun observeDoneSince(me: String, done: List<String>, since: String): Flow<Int>

    /** The sent-back rows among the given ids. */
    @Query(
        "SELECT id, sentBack FROM jobs " +
            "WHERE id IN (:ids) AND sentBack > 0",
    )
    suspend fun sentBackOf(ids: List<String>): List<SentBackRow>

    @Query("UPDATE jobs SET sentBack = :v WHERE id = :id")
    suspend fun setSentBack(id: String, v: Int)

    /**
     * REPLACE rewrites the whole conflicting row, not just the changed columns.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<JobRow>)

    // The list's predicate chosen at runtime. Room's prepared queries cannot
    // take a variable column, so the filter query is built in Kotlin and run
    // through this.
    @RawQuery(observedEntities = [JobRow::class])
    fun observeRaw(query: SupportSQLiteQuery): Flow<List<JobRow>>

    // Paging 3, over a query built the same way as the raw flow above.
    @RawQuery(observedEntities = [JobRow::class])
    fun paged(query: SupportSQLiteQuery): PagingSource<Int, JobRow>

    /**
     * Same visibility rule as the job list, so these counts match it.
     */
    @Query(
        "SELECT status, COUNT(*) AS n FROM jobs " +
            "WHERE assignedTo = :me GROUP BY status",
    )
    fun observeStatusCounts(me: String): Flow<List<StatusCount>>

    @Query("SELECT COUNT(*) FROM jobs")
    suspend fun count(): Int

    @Query("DELETE FROM jobs WHERE id IN (:ids)")
    suspend fun delete(ids: List<String>)

    @Query("DELETE FROM jobs")
    suspend fun clear()
}
