/*
 * Background job that, with a session present, calls the notifications inbox check and then a
 * repository sync, asking WorkManager to retry if either throws.
 */
package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class NotificationsWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    // With no session it reports success, so nothing runs and no retry is queued.
    if (Graph.session.value == null) return Result.success()
    return try {
      Graph.notifications.checkInbox()
      Graph.repo.sync()
      Result.success()
    } catch (_: Exception) {
      Result.retry()
    }
  }
}
