// Stand-in for AndroidX Paging 3 (androidx.paging:paging-common/runtime), which the package registry
// here does not serve. Only the members this app calls: Pager/PagingConfig, PagingSource, PagingData
// (empty, map, insertSeparators), LoadState, CombinedLoadStates and cachedIn. Pages load one after
// another from the start of the list, as the screen asks for rows near the end of what is loaded.
package androidx.paging

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

class PagingConfig(
    val pageSize: Int,
    val prefetchDistance: Int = pageSize,
    val enablePlaceholders: Boolean = true,
    val initialLoadSize: Int = pageSize * 3,
)

sealed class LoadState(val endOfPaginationReached: Boolean) {
    class NotLoading(endOfPaginationReached: Boolean) : LoadState(endOfPaginationReached)
    object Loading : LoadState(false)
    class Error(val error: Throwable) : LoadState(false)
}

class CombinedLoadStates(val refresh: LoadState, val append: LoadState)

/** A source of pages keyed by [Key]; a new one is made after [invalidate]. */
abstract class PagingSource<Key : Any, Value : Any> {
    class LoadParams<Key : Any>(val key: Key?, val loadSize: Int)

    sealed class LoadResult<Key : Any, Value : Any> {
        class Page<Key : Any, Value : Any>(val data: List<Value>, val nextKey: Key?) : LoadResult<Key, Value>()
        class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()
    }

    private val callbacks = mutableListOf<() -> Unit>()

    @Volatile
    var invalid = false
        private set

    abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>

    fun registerInvalidatedCallback(onInvalidated: () -> Unit) {
        synchronized(callbacks) { callbacks += onInvalidated }
        if (invalid) onInvalidated()
    }

    fun invalidate() {
        if (invalid) return
        invalid = true
        synchronized(callbacks) { callbacks.toList() }.forEach { it() }
    }
}

/** One loaded list: its rows so far, how loading stands, and the hint that asks for more. */
class PagingData<T : Any> internal constructor(
    internal val rows: Flow<List<T>>,
    internal val states: Flow<CombinedLoadStates>,
    internal val access: (Int) -> Unit,
) {
    companion object {
        fun <T : Any> empty(): PagingData<T> = PagingData(
            flowOf(emptyList()),
            flowOf(CombinedLoadStates(LoadState.NotLoading(true), LoadState.NotLoading(true))),
        ) {}
    }
}

fun <T : Any, R : Any> PagingData<T>.map(transform: suspend (T) -> R): PagingData<R> =
    PagingData(rows.map { list -> list.map { transform(it) } }, states, access)

/**
 * Rows from [generator] between each two neighbours, before the first, and after the last once
 * the end has been reached.
 */
fun <T : R, R : Any> PagingData<T>.insertSeparators(generator: suspend (T?, T?) -> R?): PagingData<R> {
    val joined = combine(rows, states) { list, st ->
        val last = if (st.append.endOfPaginationReached && list.isNotEmpty()) list.size else list.size - 1
        buildList {
            for (i in 0..last) {
                generator(list.getOrNull(i - 1), list.getOrNull(i))?.let { add(it) }
                if (i < list.size) add(list[i])
            }
        }
    }
    return PagingData(joined, states, access)
}

/** Shares one paging stream among collectors, so a new screen reuses what was loaded. */
fun <T : Any> Flow<PagingData<T>>.cachedIn(scope: CoroutineScope): Flow<PagingData<T>> =
    shareIn(scope, SharingStarted.Lazily, replay = 1)

class Pager<Key : Any, Value : Any>(
    private val config: PagingConfig,
    private val initialKey: Key? = null,
    private val pagingSourceFactory: () -> PagingSource<Key, Value>,
) {
    /** A new [PagingData] for each source; the next one when the current source is invalidated. */
    val flow: Flow<PagingData<Value>> = channelFlow {
        while (true) {
            val source = pagingSourceFactory()
            val gone = CompletableDeferred<Unit>()
            source.registerInvalidatedCallback { gone.complete(Unit) }
            val loader = Loader(source, this)
            send(PagingData(loader.rows, loader.states, loader::access))
            loader.next(initialKey, config.initialLoadSize)
            gone.await()
        }
    }

    private inner class Loader(val source: PagingSource<Key, Value>, val scope: CoroutineScope) {
        val rows = MutableStateFlow<List<Value>>(emptyList())
        val states = MutableStateFlow(CombinedLoadStates(LoadState.Loading, LoadState.NotLoading(false)))
        private var nextKey: Key? = null
        private var busy = false
        private var ended = false

        fun access(index: Int) {
            if (!busy && !ended && index >= rows.value.size - config.prefetchDistance) next(nextKey, config.pageSize)
        }

        fun next(key: Key?, size: Int) {
            busy = true
            val first = rows.value.isEmpty()
            if (!first) states.value = CombinedLoadStates(states.value.refresh, LoadState.Loading)
            scope.launch {
                when (val r = source.load(PagingSource.LoadParams(key, size))) {
                    is PagingSource.LoadResult.Page -> {
                        nextKey = r.nextKey
                        ended = r.nextKey == null
                        rows.value = rows.value + r.data
                        states.value = CombinedLoadStates(LoadState.NotLoading(ended), LoadState.NotLoading(ended))
                    }
                    is PagingSource.LoadResult.Error -> states.value =
                        if (first) CombinedLoadStates(LoadState.Error(r.throwable), LoadState.NotLoading(false))
                        else CombinedLoadStates(states.value.refresh, LoadState.Error(r.throwable))
                }
                busy = false
            }
        }
    }
}
