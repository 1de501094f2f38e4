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
     * Drafts always show; other rows only once job_id is set. Id breaks ties so the order is
     * stable.
     */
    @Query(
        "SELECT * FROM job WHERE technician_id = :me AND status IN (:statuses) " +
            "AND (is_draft = 1 OR job_id <> '') " +
            "ORDER BY visit_date ASC, window_from ASC NULLS LAST, id ASC",
    )
    suspend fun withStatus(me: String, statuses: List<String>): List<JobRow>

    /** The row by id, with no status or draft filter. */
    @Query("SELECT * FROM job WHERE id = :id OR job_id = :id LIMIT 1")
    suspend fun get(id: String): JobRow?

    @Query(
        "SELECT * FROM job WHERE technician_id = :me AND status IN (:statuses) " +
            "AND (is_draft = 1 OR job_id <> '') " +
            "ORDER BY visit_date ASC, window_from ASC NULLS LAST, id ASC",
    )
    fun observeWithStatus(me: String, statuses: List<String>): Flow<List<JobRow>>

    /** Every job at the site, drafts included. */
    @Query("SELECT * FROM job WHERE site_id = :siteId ORDER BY visit_date DESC")
    suspend fun ofSite(siteId: String): List<JobRow>

    /**
     * Matches the local id or job_id; if they hit different rows, only one comes back.
     */
    @Query("SELECT * FROM job WHERE id = :id OR job_id = :id LIMIT 1")
    fun observeOne(id: String): Flow<JobRow?>

    /**
     * Dates compare as strings, so todayStart must share the stored format for ordering to hold.
     */
    @Query(
        "SELECT COUNT(*) FROM job WHERE technician_id = :me AND status IN (:booked) " +
            "AND visit_date < :todayStart",
    )
    fun observeOverdue(me: String, booked: List<String>, todayStart: String): Flow<Int>

    /**
     * Rows with no sent_at count by visit_date instead.
     */
    @Query(
        "SELECT COUNT(*) FROM job WHERE technician_id = :me AND status IN (:done) " +
            "AND COALESCE(sent_at, visit_date) >= :since",
    )
    fun observeDoneSince(me: String, done: List<String>, since: String): Flow<Int>

    /** The sent-back rows among the given ids. */
    @Query(
        "SELECT id, job_id, sent_back_note, sent_back_at, sent_back_count FROM job " +
            "WHERE id IN (:ids) AND sent_back_count > 0",
    )
    suspend fun sentBackOf(ids: List<String>): List<SentBackRow>

    @Query("UPDATE job SET sent_back_count = :v WHERE id = :id")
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
        "SELECT status, COUNT(*) AS n FROM job " +
            "WHERE technician_id = :me AND (is_draft = 1 OR job_id <> '') GROUP BY status",
    )
    fun observeStatusCounts(me: String): Flow<List<StatusCount>>

    /**
     * Unlike the status counts, this leaves out drafts.
     */
    @Query("SELECT COUNT(*) FROM job WHERE is_draft = 0 AND job_id <> ''")
    suspend fun count(): Int

    @Query("DELETE FROM job WHERE id IN (:ids)")
    suspend fun delete(ids: List<String>)

    @Query("DELETE FROM job")
    suspend fun clear()
}
