/*
 * Renders the empty-inbox list row as an EmptyState whose button launches refreshFromEmpty on the
 * held coroutine scope, so the click returns at once while the repository refreshes in the
 * background.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.NotificationsRepo
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item shown when the inbox has no notifications; the action refreshes it.
internal class EmptyItemContent(
    private val scope: CoroutineScope,
    private val repo: NotificationsRepo,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The callback is remembered per scope and repo, so recomposition passes EmptyState the
        // same lambda instance.
        EmptyState(
            "No notifications yet",
            "New jobs, approvals and notes on your jobs show here.",
            "Check again",
            remember<() -> Unit>(scope, repo) {
                {
                    scope.launch { refreshFromEmpty(repo) }
                    Unit
                }
            },
        )
    }
}
