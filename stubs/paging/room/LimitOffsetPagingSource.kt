// Stand-in for androidx.room:room-paging, which the package registry here does not serve: the
// PagingSource that Room's generated code returns for a @RawQuery of PagingSource<Int, T>. Pages
// are LIMIT/OFFSET windows over the query; a change to one of its tables invalidates it.
package androidx.room.paging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class LimitOffsetPagingSource<Value : Any>(
    private val query: SupportSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String,
) : PagingSource<Int, Value>() {
    private val observer = object : InvalidationTracker.Observer(arrayOf(*tables)) {
        override fun onInvalidated(tables: Set<String>) {
            db.invalidationTracker.removeObserver(this)
            invalidate()
        }
    }
    private var watching = false

    protected abstract fun convertRows(cursor: Cursor): List<Value>

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> = withContext(Dispatchers.IO) {
        if (!watching) {
            watching = true
            db.invalidationTracker.addObserver(observer)
        }
        val offset = params.key ?: 0
        try {
            val rows = db.query(window(params.loadSize, offset), null).use { convertRows(it) }
            LoadResult.Page(rows, if (rows.size < params.loadSize) null else offset + rows.size)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /** The query's rows from [offset], at most [limit] of them; both bound after its own arguments. */
    private fun window(limit: Int, offset: Int) = object : SupportSQLiteQuery {
        override val sql = "SELECT * FROM ( ${query.sql} ) LIMIT ? OFFSET ?"
        override val argCount = query.argCount + 2
        override fun bindTo(statement: SupportSQLiteProgram) {
            query.bindTo(statement)
            statement.bindLong(query.argCount + 1, limit.toLong())
            statement.bindLong(query.argCount + 2, offset.toLong())
        }
    }
}
