package africa.aquaops.tech.tracking

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The alarm that wakes [DutyAlarmReceiver] when the duty window next opens, so tracking starts
 * with no screen or job to start it.
 */
object DutyAlarm {

    /** A fixed request code gives the same PendingIntent every time, so a new time replaces the old. */
    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        78,
        Intent(context, DutyAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Wake at [atMs]; null cancels the pending alarm. */
    fun scheduleOpening(context: Context, atMs: Long?) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        if (atMs == null) {
            alarm.cancel(pending(context))
            return
        }
        // Inexact like the watchdog's, so no exact-alarm permission is needed.
        val result = runCatching { alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending(context)) }
        result.exceptionOrNull()?.let { Log.w("DutyAlarm", "Could not set the alarm", it) }
    }
}
