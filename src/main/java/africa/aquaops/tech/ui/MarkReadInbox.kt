/*
 * Marks one item read by wrapping its id in a single-element list.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.InboxItem
import africa.aquaops.tech.data.NotificationsRepo

internal suspend fun markItemRead(
    repo: NotificationsRepo,
    item: InboxItem,
) = repo.markRead(listOf(item.id))
