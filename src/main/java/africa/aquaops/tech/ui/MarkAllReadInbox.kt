/*
 * Delegates marking all shown notifications read to the repository's markAllShownRead.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.NotificationsRepo

internal suspend fun markAllRead(repo: NotificationsRepo) = repo.markAllShownRead()
