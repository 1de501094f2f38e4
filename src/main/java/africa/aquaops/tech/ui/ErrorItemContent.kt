/*
 * Renders the failed-load list row as an ErrorState that shows the inbox state's error text, with
 * a retry callback that launches refreshFromError on the held scope without blocking the click.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.InboxState
import africa.aquaops.tech.data.NotificationsRepo
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item shown when loading the inbox failed; retrying refreshes it.
internal class ErrorItemContent(
    private val scope: CoroutineScope,
    private val repo: NotificationsRepo,
    private val state: State<InboxState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A null error shows an empty message, and reading state.value here makes a new error
        // recompose this row.
        ErrorState(
            state.value.error ?: "",
            remember<() -> Unit>(scope, repo) {
                {
                    scope.launch { refreshFromError(repo) }
                    Unit
                }
            },
        )
    }
}
