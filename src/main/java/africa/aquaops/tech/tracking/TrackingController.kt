package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.AppDb
import africa.aquaops.tech.data.AppPrefs
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.data.TrackingPolicyDto
import africa.aquaops.tech.data.appJson
import africa.aquaops.tech.domain.Duty
import africa.aquaops.tech.domain.DutyPolicy
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.sync.SyncScheduler

import android.app.Application
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * The single arbiter of whether location is on.
 *
 * The rule is one line: a service runs iff there is a job to watch or the duty is open;
 * [reconcile] is idempotent and also clears points that are no longer needed.
 *
 * [activeJobs] is reactive via Room: when a job leaves the active statuses, its row drops on
 * its own.
 *
 * [stopAll] (logout) stops everything. [pingIntervalSec] is observable so the cadence follows
 * the organisation's setting.
 */
class TrackingController(
  private val app: Application,
  private val db: AppDb,
  private val prefs: AppPrefs,
  private val scope: CoroutineScope,
  private val session: Flow<Session?>,
  private val config: Flow<ConfigReply?>,
) {
  /**
   * Job ids the worker declined, so we don't track them.
   *
   * Accumulates, and wins over [activeJobs]: while a job is declined it is excluded, so
   * `jobs.isEmpty()` below reflects only the jobs actually tracked.
   *
   * Persisted ([AppPrefs]) so that the worker's decision survives a restart of the process.
   */
  val declined = MutableStateFlow(prefs.declined)

  /**
   * The jobs currently to be tracked (minus the declined), sorted by number — reactive via the
   * job DAO. Empty while [config] or [session] is not known.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  val activeJobs: Flow<List<ActiveJob>> = combine(config, session, declined) { cfg, me, stopped ->
    Triple(cfg, me, stopped)
  }.flatMapLatest { (cfg, me, stopped) ->
    if (cfg == null || me == null) flowOf(emptyList())
    else db.jobs().observeWithStatus(me.user.id, cfg.config.tracking.activeStatuses).map { rows ->
      rows.filter { it.id !in stopped }.sortedBy { it.number }.map { ActiveJob(it.id, it.number) }
    }
  }

  /**
   * The cadence of the ping: the dev override if positive, otherwise the organisation's,
   * 10 s by default.
   */
  val pingIntervalSec: Flow<Int> = config.map { c ->
    prefs.pingOverrideSec.takeIf { it > 0 } ?: c?.config?.tracking?.pingIntervalSec ?: 10
  }

  /** The accuracy (m) a fix must have to be recorded, from the organisation's config; 250 by default. */
  val maxAccuracyM: Flow<Int> = config.map { it?.config?.tracking?.maxAccuracyM ?: 250 }

  /**
   * The duty policy currently applied (null = none).
   *
   * Not a stream like [pingIntervalSec]: it is a stored value ([AppPrefs.policyJson]) plus an
   * explicit [recomputeDuty] that honours the hold-off ([AppPrefs.dutyHoldUntil]), so the
   * window follows the clock.
   */
  val duty: MutableStateFlow<DutyPolicy?> = MutableStateFlow(null)

  /** Is the duty currently open? Updated by [recomputeDuty]. */
  val dutyOpen: MutableStateFlow<Boolean> = MutableStateFlow(false)

  /**
   * The policy to apply right now: what the organisation last told us (stored in prefs),
   * falling back to the current config.
   *
   * `off` is distinct from absent: the organisation has tracking off, and the fallback is not
   * applied there. Corrupt JSON counts as absent.
   */
  private fun cachedPolicy(): DutyPolicy? {
    // A stored policy wins over the config. The stored OFF marker returns null and skips the
    // config fallback, so tracking stays off.
    prefs.policyJson?.let { json ->
      if (json == OFF) return null
      // Unparseable JSON gives null here and falls through to the config, the same as having no
      // stored policy.
      val dto = runCatching { appJson.decodeFromString(TrackingPolicyDto.serializer(), json) }.getOrNull()
      if (dto != null) return DutyPolicy.of(dto)
    }
    return Graph.config.value?.config?.let { DutyPolicy.of(it) }
  }

  /**
   * Recompute the policy and whether the duty is open at [now], honouring the hold-off.
   *
   * Returns whether the duty opened or closed.
   */
  fun recomputeDuty(now: Long = System.currentTimeMillis()): Boolean {
    val p = cachedPolicy()
    if (p != duty.value) duty.value = p
    // The duty is open only with a policy, inside its window, and past the hold-off. A hold-off of
    // 0 never blocks.
    val open = p != null && Duty.isOpen(p, now) && now >= prefs.dutyHoldUntil
    // Compared before the assignment, so the result reports an open/close transition, not the new
    // state.
    val changed = open != dutyOpen.value
    dutyOpen.value = open
    return changed
  }

  /**
   * Refresh the policy from the server, store it together with its hold-off, then recompute
   * the duty and reconcile. On failure the cached policy stays.
   */
  suspend fun refreshPolicy() {
    try {
      val dto = Graph.api.trackingPolicy()
      if (dto == null) {
        // The organisation has tracking off: remember that and drop the duty points.
        prefs.policyJson = OFF
        db.points().clearJob("")
      } else {
        prefs.policyJson = appJson.encodeToString(TrackingPolicyDto.serializer(), dto)
        // Always-on without sending outside a job: hold off until the next opening, or for
        // HOLD_MS when that time is unknown. Otherwise there is no hold-off.
        prefs.dutyHoldUntil = when {
          // Only always-on without sending outside a job is held off. With no nextOpensAt the hold
          // ends at now + 600,000 ms.
          !dto.alwaysOn || dto.sendWithoutJob -> 0L
          else -> dto.nextOpensAt?.let(Iso::parse) ?: (System.currentTimeMillis() + HOLD_MS)
        }
        // No duty: drop the duty points.
        if (!dto.alwaysOn) db.points().clearJob("")
      }
    } catch (ce: CancellationException) {
      // Cancellation is rethrown so the catch below does not swallow a cancelled refresh and carry
      // on to reconcile.
      throw ce
    } catch (e: Exception) {
      // The old policy stays.
      Log.i(TAG, "Policy not refreshed (the cached one stays): ${e::class.simpleName}")
    }
    // Runs after a failure too, so the cached policy and the current clock still decide the duty.
    recomputeDuty()
    reconcileNow()
  }

  /** Launch [refreshPolicy] in the background. */
  fun refreshPolicyLater() {
    scope.launch { refreshPolicy() }
  }

  /**
   * The server refused a duty ping: hold off until [nextOpensAt], or, without a deadline, for
   * an hour when tracking is off and 10 minutes otherwise. Then refresh the policy.
   */
  fun dutyRefused(nextOpensAt: String?, off: Boolean) {
    // A parsed deadline wins. Without one the hold is now + 3,600,000 ms when off and now +
    // 600,000 ms otherwise.
    prefs.dutyHoldUntil = nextOpensAt?.let(Iso::parse)
      ?: (System.currentTimeMillis() + if (off) 60 * 60 * 1000L else HOLD_MS)
    scope.launch {
      // Tracking is off: drop the duty points.
      if (off) db.points().clearJob("")
      refreshPolicy()
    }
  }

  /** The jobs that should be tracked right now. */
  suspend fun current(): List<ActiveJob> = activeJobs.first()

  /** Bring tracking in line with the state, in the background. */
  fun reconcile() {
    scope.launch { reconcileNow() }
  }

  suspend fun reconcileNow() {
    val jobs = current()
    // Forget declined ids of jobs that are no longer on the way.
    val all = allJobsOnWay()
    // When config or session is unknown, `all` is null and no declined id counts as stale.
    val stale = all?.let { on -> declined.value.filter { it !in on }.toSet() }.orEmpty()
    if (stale.isNotEmpty()) setDeclined(declined.value - stale)

    recomputeDuty()
    // This is the one rule: record while any non-declined job is active or the duty is open.
    if (jobs.isNotEmpty() || dutyOpen.value) {
      // Something to record: a location permission is needed.
      if (!app.hasFineLocation() && !app.hasCoarseLocation()) {
        setTrackingStatus(Phase.NO_PERMISSION)
        // Returns before starting the service, and leaves points and the duty alarm as they were.
        return
      }
      // Only the duty is open: schedule the trip guard.
      if (jobs.isEmpty()) SyncScheduler.scheduleTripGuard(app)
      try {
        ContextCompat.startForegroundService(app, Intent(app, TrackingService::class.java))
      } catch (e: Exception) {
        // The start may be refused from here; log it and carry on.
        Log.w(TAG, "Could not start the sharing service from here", e)
      }
    } else {
      // Nothing to record: keep only the points of the active jobs (and the duty's, under ""),
      // stop the service and schedule the next duty opening.
      db.points().clearExcept(jobs.map { it.id } + if (duty.value != null) listOf("") else emptyList())
      app.stopService(Intent(app, TrackingService::class.java))
      // With no policy this passes null, the same call [stopAll] uses to cancel the duty alarm.
      DutyAlarm.scheduleOpening(app, duty.value?.let { Duty.nextOpening(it, System.currentTimeMillis()) })
    }
  }

  /**
   * The ids of all the user's jobs on the way, declined ones included: declined ids that are
   * not among them are stale. Null while [config] or [session] is not known.
   */
  private suspend fun allJobsOnWay(): Set<String>? {
    val cfg = config.first() ?: return null
    val me = session.first() ?: return null
    return db.jobs().withStatus(me.user.id, cfg.config.tracking.activeStatuses).map { it.id }.toSet()
  }

  private fun setTrackingStatus(phase: Phase) { Graph.trackingStatus.value = TrackingStatus(phase) }

  /**
   * Memory and prefs are written together, so a restart sees the same declined set.
   */
  private fun setDeclined(v: Set<String>) { declined.value = v; prefs.declined = v }

  /** The worker declined a job → exclude it and stop if no other remains. */
  fun jobEnded(jobId: String) {
    scope.launch {
      // Declined first, so the reconcile below no longer sees the job in [activeJobs].
      setDeclined(declined.value + jobId)
      // Drop the points already recorded for it.
      db.points().clearJob(jobId)
      reconcile()
    }
  }

  /** Resume tracking of [jobId], or of every declined job when it is null. */
  fun resume(jobId: String? = null) {
    // A null id clears every declined job. Otherwise only that id is removed.
    if (jobId == null) setDeclined(emptySet()) else setDeclined(declined.value - jobId)
    reconcile()
  }

  /** Logout: stop tracking, cancel the duty alarm and forget the declined jobs and the duty. */
  fun stopAll() {
    // The in-memory duty state is cleared after the service is stopped and the alarm cancelled.
    // The stored policy and hold-off stay.
    app.stopService(Intent(app, TrackingService::class.java))
    DutyAlarm.scheduleOpening(app, null)
    setDeclined(emptySet())
    dutyOpen.value = false
    duty.value = null
    setTrackingStatus(Phase.OFF)
  }

  companion object {
    private const val TAG = "Tracking"
    /** Stored policy value meaning the organisation has tracking off. */
    private const val OFF = "off"
    /** The hold-off used when the time the duty reopens is unknown. */
    private const val HOLD_MS = 10 * 60 * 1000L
  }
}
