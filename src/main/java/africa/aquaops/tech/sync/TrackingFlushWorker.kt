package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends the queued positions and device events, and asks to be retried while some still wait. */
class TrackingFlushWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    if (Graph.session.value == null) return Result.success()
    Graph.uploader.flush(true)
    val pending = Graph.db.points().count() + Graph.db.events().count()
    return if (pending == 0) Result.success() else Result.retry()
  }
}
