package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

/**
 *  Background sync pass: syncs, sends queued pictures and positions, and asks to be
 *  retried until nothing is left waiting.
 */
class SyncWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {

  /**
   * The notice shown if this worker runs as a foreground service.
   */
  override suspend fun getForegroundInfo(): ForegroundInfo =
    SyncScheduler.foregroundInfo(applicationContext)

  override suspend fun doWork(): Result {
    // Signed out means nothing to send, so report success rather than retrying.
    if (Graph.session.value == null) return Result.success()

    // What we are about to send, by kind.
    val changes = Graph.db.outbox().count()
    val pictures = Graph.db.uploads().queued()
    val positions = Graph.db.points().count()
    Log.i("SyncWorker", "Background run: $changes changes, $pictures pictures, $positions positions waiting")

    // Start this pass without any earlier backoff.
    Graph.uploads.resetBackoff()
    Graph.uploader.resetBackoff()

    val synced = Graph.repo.sync()
    // Then drain the picture and position queues.
    Graph.uploads.run()
    Graph.uploader.flush(true)

    // Events are also counted here, though the log above leaves them out. Retry unless the sync
    // succeeded and all four queues are empty.
    val pending =
      Graph.db.outbox().count() +
        Graph.db.uploads().queued() +
        Graph.db.points().count() +
        Graph.db.events().count()
    return if (synced && pending == 0) Result.success() else Result.retry()
  }
}
