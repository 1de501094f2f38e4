// Stand-in for AndroidX paging-compose, which the package registry here does not serve, written on
// the real paging-common: the rows of a PagingData stream as Compose state, presented through a
// PagingDataPresenter. Reading a row with get() asks for the next page when it is near the end of
// what is loaded; peek() does not.
package androidx.paging.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class LazyPagingItems<T : Any> internal constructor() {
    internal val presenter = object : PagingDataPresenter<T>() {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {
            rows = snapshot()
        }
    }
    private var rows: List<T?> by mutableStateOf(emptyList())

    var loadState by mutableStateOf(
        LoadStates(LoadState.Loading, LoadState.NotLoading(false), LoadState.NotLoading(false))
            .let { CombinedLoadStates(it.refresh, it.prepend, it.append, it) },
    )
        internal set

    val itemCount: Int get() = rows.size

    operator fun get(index: Int): T? {
        presenter[index]
        return rows.getOrNull(index)
    }

    fun peek(index: Int): T? = rows.getOrNull(index)
}

@Composable
fun <T : Any> Flow<PagingData<T>>.collectAsLazyPagingItems(): LazyPagingItems<T> {
    val items = remember(this) { LazyPagingItems<T>() }
    LaunchedEffect(items) {
        launch { items.presenter.loadStateFlow.filterNotNull().collect { items.loadState = it } }
        collectLatest { items.presenter.collectFrom(it) }
    }
    return items
}
