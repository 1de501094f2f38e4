package africa.aquaops.tech.tracking

import africa.aquaops.tech.data.AppDb
import africa.aquaops.tech.data.AppPrefs
import africa.aquaops.tech.data.DeviceEventRow
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DeviceEventType
import africa.aquaops.tech.domain.DeviceFacts
import africa.aquaops.tech.domain.Events
import africa.aquaops.tech.domain.Gate
import africa.aquaops.tech.domain.GateStep
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Observation

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Observe la santé de l'appareil et transforme les transitions en événements.
 *
 * On calcule une **observation courante** (les 8 facteurs), on la compare à la précédente
 * persistée, et on écrit un événement par facteur qui a changé.
 *
 * [refresh] est déclenché par les diffusions écoutées dans [register] ; [heartbeat] consigne
 * un signe de vie.
 *
 * @param kickUploads appelé quand un événement est écrit, pour pousser les envois tout de suite.
 */
class DeviceMonitor(
    private val app: Application,
    private val db: AppDb,
    private val prefs: AppPrefs,
    private val session: Flow<Session?>,
    private val controller: TrackingController,
    private val scope: CoroutineScope,
    private val kickUploads: () -> Unit,
) {

    /** La porte, observable. Mise à jour UNIQUEMENT quand elle change. */
    val gate = MutableStateFlow(Gate.evaluate(facts()))

    private fun hasPermission(p: String): Boolean =
        ContextCompat.checkSelfPermission(app, p) == PackageManager.PERMISSION_GRANTED

    fun facts(): DeviceFacts {
        val lm = app.getSystemService(LocationManager::class.java)
        return DeviceFacts(
            sdkInt = Build.VERSION.SDK_INT,
            locationServicesOn = runCatching { lm.isLocationEnabled }.getOrDefault(false),
            fineGranted = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),
            coarseGranted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
            backgroundGranted = hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            notificationsPermission = Build.VERSION.SDK_INT < 33 ||
                hasPermission(Manifest.permission.POST_NOTIFICATIONS),
            notificationsEnabled = NotificationManagerCompat.from(app).areNotificationsEnabled(),
        )
    }

    /**
     * A missing setting reads as 0, which counts as off.
     */
    fun airplaneOn(): Boolean =
        Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1

    /** Canal couché (IMPORTANCE_NONE) = off ; absent = accepté. */
    fun trackingChannelOn(): Boolean {
        val ch =
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(TrackingService.CHANNEL)
                ?: return true
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun batterySaverOn(): Boolean =
        app.getSystemService(PowerManager::class.java).isPowerSaveMode

    fun batteryUnrestricted(): Boolean =
        app.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(app.packageName)

    /**
     * Régénère la porte, compare à la dernière observation d'état, et log un événement par facteur
     * qui a changé. Aucun événement si rien n'a bougé.
     */
    fun refresh() {
        val f = facts()
        val g = Gate.evaluate(f)
        if (g != gate.value) gate.value = g

        val now = Observation(
            // "ok" = rien ne manque à la porte, hormis éventuellement les services de localisation.
            permissionsOk = g.missing.all { it == GateStep.LOCATION_SERVICES },
            locationServicesOn = f.locationServicesOn,
            batterySaver = batterySaverOn(),
            preciseOn = f.fineGranted,
            airplane = airplaneOn(),
            batteryOptimized = !batteryUnrestricted(),
            notificationsOn = f.notificationsEnabled,
            channelOn = trackingChannelOn(),
        )

        // Diff asynchrone contre la dernière observation d'état, PUIS persister la courante —
        // jamais l'inverse (sinon la comparaison lirait sa propre écriture).
        scope.launch {
            // With no session nothing is diffed or persisted, so a change seen now is still
            // reported by the first refresh that runs with a session.
            val me = session.first() ?: return@launch
            // A stored string whose field count is not 3, 7 or 8 decodes to null, and the diff
            // then runs with no previous observation.
            val prev = prefs.lastObservation?.let(::decode)
            val events = Events.diff(prev, now)
            prefs.lastObservation = encode(now)

            for (e in events) record(me.user.id, e)
        }
    }

    /**
     * decode treats any field other than "1" as false.
     */
    private fun flag(v: Boolean) = if (v) '1' else '0'

    /**
     * Encode une observation, 8 drapeaux en virgules. Nouveaux champs AJOUTÉS en FIN, pour que
     * [decode] lise encore les observations encodées avant eux.
     */
    private fun encode(o: Observation) = buildString {
        // Positions must match decode: index 0 is permissionsOk through index 7 channelOn, so a
        // reorder would silently swap flags in stored observations.
        append(flag(o.permissionsOk)); append(',')
        append(flag(o.locationServicesOn)); append(',')
        append(flag(o.batterySaver)); append(',')
        append(flag(o.preciseOn))
        append(',')
        append(flag(o.airplane))
        append(',')
        append(flag(o.batteryOptimized))
        append(',')
        append(flag(o.notificationsOn))
        append(',')
        append(flag(o.channelOn))
    }

    /** 8 champs (actuel), 7 ou 3 (anciens formats, le reste par défaut) ; sinon null. */
    private fun decode(s: String): Observation? {
        val p = s.split(',')
        return when (p.size) {
            // Old three-flag format: only the first three positions are read, and the other five
            // flags keep the Observation defaults.
            3 -> Observation(p[0] == "1", p[1] == "1", p[2] == "1")
            7 -> Observation(p[0]=="1", p[1]=="1", p[2]=="1", p[3]=="1", p[4]=="1", p[5]=="1", p[6]=="1")
            8 -> Observation(p[0]=="1", p[1]=="1", p[2]=="1", p[3]=="1", p[4]=="1", p[5]=="1", p[6]=="1", p[7]=="1")
            else -> null
        }
    }
    fun heartbeat() {
        // The beat time is saved even without a session; only the event needs a user.
        val now = System.currentTimeMillis()
        // The boot count is saved with the beat so checkLastRun can tell a reboot from an app
        // stop.
        prefs.heartbeatAt = now
        prefs.bootCount = bootCount()
        scope.launch {
            val me = session.first() ?: return@launch
            record(me.user.id, DeviceEventType.HEARTBEAT)
        }
    }

    /**
     * 0 when the setting is missing.
     */
    fun bootCount(): Int =
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0)

    /**
     * Détecte un arrêt forcé probable pendant un trajet : dernier heartbeat sans redémarrage
     * de l'appareil depuis.
     */
    fun checkLastRun() {
        val wasOn = prefs.tripOn
        val lastBeat = prefs.heartbeatAt
        val hasSuspect = Events.forceStopSuspected(
            tripWasOn = wasOn,
            lastHeartbeatAt = lastBeat,
            nowMs = System.currentTimeMillis(),
            bootCountThen = prefs.bootCount,
            bootCountNow = bootCount(),
        )
        if (hasSuspect) {
            // Integer division: a gap of 90_500 ms prints as 90 s.
            Log.w(TAG, "The last heartbeat was ${(System.currentTimeMillis() - lastBeat) / 1000} s ago with no reboot: the app was stopped")
            scope.launch {
                val me = session.first() ?: return@launch
                record(me.user.id, DeviceEventType.APP_FORCE_STOP_SUSPECTED)
            }
        }
    }

    /** Consigne une position simulée détectée, espacée selon [Events.shouldReportMock]. */
    fun mockSeen(userId: String) {
        val now = System.currentTimeMillis()
        // A stored 0 means never reported and is passed as null.
        val last = prefs.lastMockReportAt.takeIf { it > 0 }
        if (!Events.shouldReportMock(true, last, now)) return
        // The timestamp is stored before the insert is launched, so the throttle applies even if
        // recording never happens.
        prefs.lastMockReportAt = now
        scope.launch { record(userId, DeviceEventType.MOCK_LOCATION_DETECTED) }
    }
    @Volatile private var registered = false

    fun register() {
        // Repeated calls never add a second receiver for this instance.
        if (registered) return
        registered = true
        val filter = IntentFilter().apply {
            addAction(LocationManager.MODE_CHANGED_ACTION)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        ContextCompat.registerReceiver(
            app,
            object : BroadcastReceiver() {
                // onReceive only computes the observation; the diff and writes run in scope.
                override fun onReceive(c: Context, i: Intent) = refresh()
            },
            filter,
            // NOT_EXPORTED : écoute interne, inaccessible aux autres applications.
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Met un événement en file, rattaché au trajet en cours s'il y en a exactement un, puis
     * pousse les envois. Un heartbeat déjà en attente n'est pas doublé ; la file garde au plus
     * 200 événements (les plus anciens tombent).
     */
    suspend fun record(userId: String, type: DeviceEventType) {
        // Only one pending heartbeat is kept; other event types are always queued, duplicates
        // included.
        if (type == DeviceEventType.HEARTBEAT && db.events().countOfType(type.wire) > 0) return
        // The event is tied to a trip only when exactly one is current; with none or several it
        // carries a null trip id.
        val jobs = controller.current()
        db.events().insert(
            DeviceEventRow(
                UUID.randomUUID().toString(),
                type.wire,
                Iso.format(System.currentTimeMillis()),
                userId,
                jobs.singleOrNull()?.id,
            )
        )
        // Cap enforced after the insert: with 203 rows queued, the 3 oldest are dropped.
        val over = db.events().count() - 200
        if (over > 0) db.events().dropOldest(over)
        Log.i(TAG, "Device event queued: ${type.wire}")
        kickUploads()
    }

    /** Consigne l'ouverture de l'app, au plus une fois par minute. */
    fun appOpened() {
        val now = System.currentTimeMillis()
        // With 1_000_000 stored, an open at 1_059_999 is skipped and one at 1_060_000 is recorded.
        // If the clock goes back, the difference is negative and opens are skipped until it passes
        // the stored time again.
        if (now - prefs.lastAppOpenedAt < 60_000) return
        prefs.lastAppOpenedAt = now
        scope.launch {
            val me = session.first() ?: return@launch
            record(me.user.id, DeviceEventType.APP_OPENED)
        }
    }

    companion object {
        private const val TAG = "DeviceMonitor"
    }
}
