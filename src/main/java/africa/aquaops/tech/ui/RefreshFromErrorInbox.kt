/*
 * Retry after a load error; it only calls the repository's refresh.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.NotificationsRepo

internal suspend fun refreshFromError(repo: NotificationsRepo) = repo.refresh()
