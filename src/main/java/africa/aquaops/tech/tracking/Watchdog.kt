package africa.aquaops.tech.tracking

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The alarm that wakes [WatchdogReceiver].
 *
 * An alarm survives the process being killed, so it can bring the trip
 * recording back when the service it normally rides in is gone.
 */
object Watchdog {

    const val ACTION = "africa.aquaops.tech.TRIP_WATCHDOG"

    /**
     * How far ahead to look.
     *
     * Short enough that a killed process costs the tech three minutes
     * rather than a whole trip.
     */
    const val AHEAD_MS = 3 * 60_000L

    /**
     * 5,000 ms, against the usual 180,000, for callers that pass it as afterMs.
     */
    const val AFTER_REMOVED_MS = 5_000L

    /**
     * A fixed request code and action give the same PendingIntent every time. A new schedule
     * replaces the pending alarm, and cancel finds it.
     */
    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, WatchdogReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            context,
            77,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun schedule(context: Context, afterMs: Long = AHEAD_MS) {
        val alarm = context.getSystemService(AlarmManager::class.java)

        // Log, rather than throw, when the alarm cannot be set.
        val result = runCatching {
            // This fires even in Doze but is not exact. With the default it fires about 180,000 ms
            // from now by wall clock.
            alarm.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + afterMs,
                pending(context),
            )
        }
        result.exceptionOrNull()?.let { Log.w("Watchdog", "Could not set the alarm", it) }
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(pending(context))
    }
}
