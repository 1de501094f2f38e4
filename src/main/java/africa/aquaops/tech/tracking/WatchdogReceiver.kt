package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/**
 * Wakes, checks, moves on.
 *
 * Refreshes the device state, reconciles tracking, nudges the tech if needed,
 * and re-arms the alarm while a trip is on.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // With no session there is no work and no re-arm, so the alarm chain ends here.
        if (Graph.session.value == null) return

        // Keeps the broadcast open while the coroutine runs. finish() in finally releases it even
        // if a step throws.
        val pending = goAsync()
        Graph.scope.launch {
            try {
                // Refresh before reconciling, so it works on the current permission state.
                Graph.device.refresh()
                Graph.tracking.reconcileNow()

                // Runs after reconcileNow, so it reads the reconciled trips and duty state.
                Nudge.check(context)

                // Keep the chain alive only while a trip is running.
                if (Graph.prefs.tripOn) Watchdog.schedule(context)
            } finally {
                pending.finish()
            }
        }
    }
}
