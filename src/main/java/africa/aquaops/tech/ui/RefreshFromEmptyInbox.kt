/*
 * Retry for the empty inbox; it only calls the repository's refresh.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.NotificationsRepo

internal suspend fun refreshFromEmpty(repo: NotificationsRepo) = repo.refresh()
