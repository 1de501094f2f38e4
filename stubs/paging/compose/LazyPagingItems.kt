// Stand-in for AndroidX paging-compose, which the package registry here does not serve: the rows
// of a PagingData stream as Compose state. Reading a row with get() asks for the next page when it
// is near the end of what is loaded; peek() does not.
package androidx.paging.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class LazyPagingItems<T : Any> internal constructor() {
    internal var rows by mutableStateOf(emptyList<T>())
    internal var access: (Int) -> Unit = {}

    var loadState by mutableStateOf(CombinedLoadStates(LoadState.Loading, LoadState.NotLoading(false)))
        internal set

    val itemCount: Int get() = rows.size

    operator fun get(index: Int): T? {
        access(index)
        return rows.getOrNull(index)
    }

    fun peek(index: Int): T? = rows.getOrNull(index)
}

@Composable
fun <T : Any> Flow<PagingData<T>>.collectAsLazyPagingItems(): LazyPagingItems<T> {
    val items = remember(this) { LazyPagingItems<T>() }
    LaunchedEffect(items) {
        collectLatest { data ->
            items.access = data.access
            launch { data.states.collect { items.loadState = it } }
            data.rows.collect { items.rows = it }
        }
    }
    return items
}
