package africa.aquaops.tech.ui

import africa.aquaops.tech.data.InboxState
import africa.aquaops.tech.data.NotificationsRepo
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Fetch the next page when the user nears the end of the list.
internal class LoadMoreCollector(
    private val repo: NotificationsRepo,
    private val state: State<InboxState>,
) : FlowCollector<Int> {
    /**
     * Prefetches once the visible index is within four of the end, e.g. with 20 items indexes 16
     * and above call loadMore. With no items every index qualifies.
     */
    override suspend fun emit(index: Int) {
        if (index >= state.value.items.size - 4) repo.loadMore()
    }
}
