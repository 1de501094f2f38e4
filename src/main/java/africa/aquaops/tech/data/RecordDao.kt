/*
 * Reads and writes a single generic records table whose rows hold JSON text, filtered by kind and
 * optionally by id. The Flow queries emit again whenever Room sees the table change, while the
 * suspend queries read once.
 */
package africa.aquaops.tech.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordDao {
    @Query("SELECT * FROM records WHERE kind = :kind")
    fun observe(kind: String): Flow<List<RecordRow>>

    @Query("SELECT * FROM records WHERE kind = :kind")
    suspend fun all(kind: String): List<RecordRow>

    @Query("SELECT * FROM records WHERE kind = :kind AND id = :id LIMIT 1")
    suspend fun get(kind: String, id: String): RecordRow?

    @Query("SELECT * FROM records WHERE kind = :kind AND id = :id LIMIT 1")
    fun observeOne(kind: String, id: String): Flow<RecordRow?>

    /**
     * REPLACE deletes any row with the same kind and id first, so saving an object again
     * overwrites its stored JSON.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<RecordRow>)

    @Query("DELETE FROM records WHERE kind = :kind AND id IN (:ids)")
    suspend fun delete(kind: String, ids: List<String>)

    @Query("DELETE FROM records")
    suspend fun clear()
}
