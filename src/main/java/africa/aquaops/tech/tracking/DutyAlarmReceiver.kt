package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/** The duty window opens: bring tracking in line with it. */
class DutyAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Graph.session.value == null) return

        // Keeps the broadcast open while the reconcile runs.
        val pending = goAsync()
        Graph.scope.launch {
            try {
                Graph.tracking.reconcileNow()
            } finally {
                pending.finish()
            }
        }
    }
}
