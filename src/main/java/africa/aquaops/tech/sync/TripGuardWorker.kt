package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Nudge
import africa.aquaops.tech.tracking.Watchdog
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic check of the trip recorder, the same round as the watchdog alarm's: refresh the
 * device state, reconcile tracking, nudge if needed, and re-arm the watchdog while a trip is on.
 */
class TripGuardWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    // Signed out means no trip to guard.
    if (Graph.session.value == null) return Result.success()
    Graph.device.refresh()
    Graph.tracking.reconcileNow()
    Nudge.check(applicationContext)
    if (Graph.prefs.tripOn) Watchdog.schedule(applicationContext)
    return Result.success()
  }
}
