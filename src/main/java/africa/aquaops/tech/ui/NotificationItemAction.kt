/*
 * Click handler for an inbox row: it launches the read-marking in the background, then routes by
 * the item's target to the job or profile callback and ignores any other target.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.InboxItem
import africa.aquaops.tech.data.NotificationsRepo
import africa.aquaops.tech.domain.NotificationTarget
import africa.aquaops.tech.domain.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotificationItemAction(
    private val scope: CoroutineScope,
    private val item: InboxItem,
    private val onOpenJob: (String) -> Unit,
    private val onOpenProfile: () -> Unit,
    private val repo: NotificationsRepo,
) : () -> Unit {
    override fun invoke() {
        // Mark the item read, then open whatever it points at.
        scope.launch { markItemRead(repo, item) }
        // Navigation does not wait for markItemRead to finish or succeed.
        when (val t = NotificationTarget.of(item)) {
            is Target.Job -> onOpenJob(t.id)
            Target.Profile -> onOpenProfile()
            else -> {}
        }
    }
}
