package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends the queued pictures and signatures, and asks to be retried while some still wait. */
class UploadWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    if (Graph.session.value == null) return Result.success()
    // This run starts without any earlier backoff.
    Graph.uploads.resetBackoff()
    Graph.uploads.run()
    // Failed rows wait for the tech, not for a retry: queued() counts only the rows still to send.
    return if (Graph.db.uploads().queued() == 0) Result.success() else Result.retry()
  }
}
