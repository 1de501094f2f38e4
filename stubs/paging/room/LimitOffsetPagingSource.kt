// Stand-in for androidx.room:room-paging, which the package registry here does not serve, written on
// the real paging-common: the PagingSource that Room's generated code returns for a @RawQuery of
// PagingSource<Int, T>. Pages are LIMIT/OFFSET windows over the query; a change to one of its tables
// invalidates it.
package androidx.room.paging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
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

    /** The key is an offset: where a page starts, or for a page before, where it ends. */
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> = withContext(Dispatchers.IO) {
        if (!watching) {
            watching = true
            db.invalidationTracker.addObserver(observer)
        }
        val key = params.key ?: 0
        val offset = if (params is LoadParams.Prepend) maxOf(0, key - params.loadSize) else key
        val limit = if (params is LoadParams.Prepend) key - offset else params.loadSize
        try {
            val rows = db.query(window(limit, offset), null).use { convertRows(it) }
            LoadResult.Page(rows, offset.takeIf { it > 0 }, if (rows.size < limit) null else offset + rows.size)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * After a change, loads again from half a first load before the row last seen. Pages carry no
     * placeholder counts, so the anchor counts from the first loaded page, which starts at its prevKey.
     */
    override fun getRefreshKey(state: PagingState<Int, Value>): Int? = state.anchorPosition?.let {
        maxOf(0, (state.pages.firstOrNull()?.prevKey ?: 0) + it - state.config.initialLoadSize / 2)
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
