package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.R
import africa.aquaops.tech.domain.CheckFix
import africa.aquaops.tech.domain.DeviceEventType
import africa.aquaops.tech.domain.Events
import africa.aquaops.tech.domain.Fix
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.KeptPoint
import africa.aquaops.tech.domain.Rate
import africa.aquaops.tech.domain.RatePolicy
import africa.aquaops.tech.domain.Upload

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The foreground service that records the trip.
 *
 * [TrackingController] starts and stops it. It takes fixes from the location manager, keeps
 * those that are exact enough and due at the current speed, and queues them for the active
 * jobs (and the duty key while the duty window is open). While it runs, the trip is on: it beats
 * the heart and keeps the watchdog armed.
 */
class TrackingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The jobs, cadence and accuracy limit now in force, from the controller. */
    @Volatile private var jobIds: List<String> = emptyList()
    @Volatile private var policy: RatePolicy = RatePolicy.of(10)
    @Volatile private var maxAccuracyM = 250

    /** The interval the location manager was last asked for; 0 before the first ask. */
    @Volatile private var askedEveryMs = 0L

    /** The last fix kept, against which the next is spaced. */
    private var lastKept: Fix? = null

    private val listener = LocationListener { l -> onFix(l.toFix()) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Graph.prefs.tripOn = true
        Watchdog.schedule(this)
        Graph.trackingStatus.value = TrackingStatus(Phase.WAITING, running = true)

        val t = Graph.tracking
        scope.launch {
            combine(t.activeJobs, t.pingIntervalSec, t.maxAccuracyM, t.duty) { jobs, ping, acc, duty ->
                jobIds = jobs.map { it.id }
                maxAccuracyM = acc
                // Jobs set the cadence; the duty alone runs at its own, slower when idle.
                if (jobs.isEmpty() && duty != null) RatePolicy.duty(ping, duty.idlePingIntervalSec)
                else RatePolicy.of(ping)
            }.collect { listen(it) }
        }
        scope.launch {
            while (isActive) {
                Graph.device.heartbeat()
                delay(Events.HEARTBEAT_EVERY_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService needs its startForeground, so this runs on each start.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // A null intent is the system bringing back a service it had killed.
        if (intent == null) Graph.session.value?.user?.id?.let { me ->
            scope.launch { Graph.device.record(me, DeviceEventType.SERVICE_RESTARTED) }
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiped away: the watchdog comes back soon rather than in three minutes.
        Watchdog.schedule(this, Watchdog.AFTER_REMOVED_MS)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // A clean stop: the trip is off and the watchdog has nothing to guard.
        getSystemService(LocationManager::class.java).removeUpdates(listener)
        scope.cancel()
        Graph.prefs.tripOn = false
        Watchdog.cancel(this)
        Graph.trackingStatus.value = TrackingStatus()
        super.onDestroy()
    }

    /** Asks for fixes at the policy's fastest interval; [keep] thins them to the speed's own. */
    @SuppressLint("MissingPermission")
    private fun listen(p: RatePolicy) {
        policy = p
        val everyMs = (p.fastSec * 1000).toLong()
        if (everyMs == askedEveryMs) return
        askedEveryMs = everyMs
        val lm = getSystemService(LocationManager::class.java)
        lm.removeUpdates(listener)
        // Coarse alone gets the network's positions.
        val provider = if (hasFineLocation()) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        runCatching { lm.requestLocationUpdates(provider, everyMs, 0f, listener, Looper.getMainLooper()) }
            .onFailure { Log.w(TAG, "Could not ask for positions", it) }
    }

    private fun onFix(f: Fix) {
        val me = Graph.session.value?.user?.id
        if (f.isMock && me != null) Graph.device.mockSeen(me)

        val acc = f.accuracyM
        if (acc == null || acc > maxAccuracyM) {
            // Too vague to record: the signal shows as weak.
            Graph.trackingStatus.value = TrackingStatus(Phase.WEAK, acc?.roundToInt(), f.timeMs, running = true)
            return
        }
        Graph.lastFix.value = CheckFix(f.latitude, f.longitude, acc, f.timeMs)
        Graph.trackingStatus.value = TrackingStatus(Phase.LIVE, acc.roundToInt(), f.timeMs, running = true)

        if (me == null || !keep(f)) return
        lastKept = f
        val keys = jobIds + if (Graph.tracking.dutyOpen.value) listOf(Upload.DUTY) else emptyList()
        val point = KeptPoint(
            f.latitude,
            f.longitude,
            acc.roundToInt(),
            f.headingDeg?.roundToInt(),
            f.speedMps,
            Iso.format(f.timeMs),
            f.isMock,
            f.provider,
        )
        scope.launch { Graph.uploader.enqueue(me, keys, point) }
    }

    /**
     * Keeps a fix once the interval for its speed has passed or the tech has moved far enough,
     * never closer than [Rate.MIN_GAP_SEC] to the last, and never a jump faster than any vehicle.
     */
    private fun keep(f: Fix): Boolean {
        val last = lastKept ?: return true
        val gapSec = (f.timeMs - last.timeMs) / 1000.0
        if (gapSec < Rate.MIN_GAP_SEC) return false
        val moved = Rate.distanceM(last.latitude, last.longitude, f.latitude, f.longitude)
        if (moved / gapSec > Rate.MAX_PLAUSIBLE_MPS) return false
        return moved >= Rate.MOVED_METRES || gapSec >= Rate.intervalFor(f.speedMps, policy)
    }

    private fun Location.toFix() = Fix(
        latitude,
        longitude,
        if (hasAccuracy()) accuracy.toDouble() else null,
        if (hasBearing()) bearing.toDouble() else null,
        if (hasSpeed()) speed.toDouble() else null,
        time,
        if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
        provider,
    )

    private fun notification(): Notification {
        // Creating an existing channel keeps the importance the tech chose.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Location sharing", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while your location is shared for a job or your working hours."
            },
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_location)
            .setContentTitle("Sharing your location")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    2,
                    Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    companion object {
        private const val TAG = "TrackingService"

        /** DeviceMonitor reads this channel's importance. */
        const val CHANNEL = "tracking"

        /** Apart from the nudge's 4102 and the sync notice's 4103. */
        private const val NOTIFICATION_ID = 4101
    }
}
