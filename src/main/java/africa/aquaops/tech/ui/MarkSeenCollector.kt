package africa.aquaops.tech.ui

import africa.aquaops.tech.data.NotificationsRepo
import kotlinx.coroutines.flow.FlowCollector

// Record the notifications shown on screen as seen.
internal class MarkSeenCollector(
    private val repo: NotificationsRepo,
) : FlowCollector<List<String>> {
    /**
     * Passes the whole list through as given, even when it is empty.
     */
    override suspend fun emit(ids: List<String>) {
        repo.markSeen(ids)
    }
}
