/*
 * General inbox refresh; the same repository call as the empty and error retries.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.NotificationsRepo

internal suspend fun refreshInbox(repo: NotificationsRepo) = repo.refresh()
