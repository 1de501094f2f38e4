/*
 * Room access to stored notices: a live newest-first list, plus insert, delete-by-id and
 * clear-all.
 */
package africa.aquaops.tech.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface NoticeDao {
    @Query("SELECT * FROM notices ORDER BY id DESC")
    fun observe(): Flow<List<NoticeRow>>

    @Insert suspend fun insert(row: NoticeRow)

    @Query("DELETE FROM notices WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM notices") suspend fun clear()
}
