package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.R
import africa.aquaops.tech.domain.Gate
import africa.aquaops.tech.domain.GateResult
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * A nudge when the phone stops giving the app what it needs for a job.
 *
 * While a trip is running or the duty window is open and the gate is closed,
 * a notification asks the tech to open the app. It repeats at most once every
 * [EVERY_MS], and is cleared once nothing is running or the gate is open again.
 */
object Nudge {

    const val CHANNEL = "attention"
    /**
     * One fixed id, so each nudge replaces the last one and cancel(ID) clears whichever is
     * showing.
     */
    private const val ID = 0x1006
    /**
     * 10 × 60,000 = 600,000 ms, so a closed gate raises at most one nudge every ten minutes.
     */
    private const val EVERY_MS = 10 * 60_000L

    suspend fun check(context: Context) {
        val trips = Graph.tracking.current()
        val gate = Graph.device.gate.value
        val notifications = NotificationManagerCompat.from(context)

        // Nothing running — quiet anything we raised earlier.
        if (trips.isEmpty() && !Graph.tracking.dutyOpen.value) {
            notifications.cancel(ID)
            return
        }
        // The gate is open again: clear the nudge.
        if (gate.open) {
            notifications.cancel(ID)
            return
        }

        val now = System.currentTimeMillis()
        // If the clock has moved back, the difference is negative and nudges stay suppressed until
        // it passes lastNudgeAt + EVERY_MS.
        if (now - Graph.prefs.lastNudgeAt < EVERY_MS) return

        // Notifications are turned off for the app.
        if (!notifications.areNotificationsEnabled()) return

        // Stamped before the requirement check and before notify, so a missing requirement or a
        // failed post still uses up the whole interval.
        Graph.prefs.lastNudgeAt = now

        // Runs on every nudge. Creating a channel that already exists keeps its importance and
        // only refreshes the name and description.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Needs your attention",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "When your phone stops giving the app what it needs for a job."
            },
        )

        // The gate is closed but names no requirement, so nothing is shown until the next
        // interval.
        val requirement = gate.current ?: return
        val word = Gate.words(requirement)
        val body = "Open the app to carry on with your job."

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_location)
            .setContentTitle(word.title)
            .setContentText(body)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    1,
                    Intent(context, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

        // A failure to post is swallowed, so a missed nudge is retried only after EVERY_MS.
        runCatching { notifications.notify(ID, notification) }
    }
}
