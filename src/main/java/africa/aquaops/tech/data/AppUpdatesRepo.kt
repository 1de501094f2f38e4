package africa.aquaops.tech.data

import africa.aquaops.tech.domain.AppPolicyReply
import africa.aquaops.tech.domain.AppUpdates
import africa.aquaops.tech.domain.AppVersion
import africa.aquaops.tech.domain.MaintenanceBlock
import africa.aquaops.tech.domain.Notices
import africa.aquaops.tech.domain.PolicyNotice
import africa.aquaops.tech.domain.SoftUpdate
import africa.aquaops.tech.domain.UpgradeBlock

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * In-memory holder for the upgrade gate + maintenance flag.
 *
 * Lifecycle:
 *  - App start: load the cached upgrade block + policy doc from prefs so the
 *    app opens straight onto the gate without waiting for a network call.
 *  - Foreground + 3 h timer: poll app-policy when outside the throttle
 *    window so soft-update and notice changes apply.
 *  - A blocked API response → [onApiBlock] flips these flows directly.
 *  - Policy poll succeeded? push the new soft + notices payload;
 *    if upgrade & maintenance both flipped back to null and we previously
 *    showed one of them, fire [onRecovered] so the UI can re-resolve.
 */
class AppUpdatesRepo(
    private val api: AquaApi,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val version: String = "0.1.0",
    private val build: Int = 1,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onRecovered: () -> Unit = {},
) {
    private var lastCheckMs = 0L
    private var started = false
    private val mine = AppVersion.parse(version, build)

    /** Non-null ⇒ the app is gated behind a required upgrade. */
    val upgrade = MutableStateFlow<UpgradeBlock?>(null)
    /** Non-null ⇒ the app is gated behind maintenance. */
    val maintenance = MutableStateFlow<MaintenanceBlock?>(null)
    /** Computed dismissible soft banner. [softRaw] is the server payload. */
    private val softRaw = MutableStateFlow<SoftUpdate?>(null)
    val soft = MutableStateFlow<SoftUpdate?>(null)
    /** Raw notices array from policy doc. */
    val notices = MutableStateFlow<List<PolicyNotice>>(emptyList())
    /** True while a policy check is running. */
    val checking = MutableStateFlow(false)

    /** Restore cached block + last-seen doc. Clears a stale gate if the
     *  running build is no longer blocked by it. */
    fun restore() {
        val saved = prefs.upgradeBlockJson?.let {
            // Unreadable cached JSON counts as no block rather than failing startup.
            runCatching { appJson.decodeFromString(UpgradeBlock.serializer(), it) }.getOrNull()
        }
        // Self-heal: a cached block the install has since outgrown is stale
        // — drop it so we never open onto a dead-end gate screen.
        upgrade.value = AppUpdates.stillBlocked(saved, mine)
        // Clears prefs too, so the stale block is not decoded again on the next start.
        if (upgrade.value == null) prefs.upgradeBlockJson = null
        AppUpdates.policyOf(prefs.appPolicyJson)?.let { applySoftAndNotices(it) }
    }

    /** Arm periodic re-poll (3 h) and safety re-poll while maintenance is active (60 s). */
    fun start() {
        // Makes start idempotent; the loops run for the lifetime of [scope].
        if (started) return
        started = true
        restore()
        scope.launch {
            while (true) {
                // 3 × 3,600,000 ms = 10,800,000 ms (3 h); force skips the throttle because the
                // delay already spaces the polls.
                delay(3 * 3_600_000L)
                check(force = true)
            }
        }
        // Nothing else tells the app that maintenance ended, so poll while it is active.
        scope.launch {
            while (true) {
                delay(60_000L)
                if (maintenance.value != null) check(force = true)
            }
        }
    }

    /** Foreground hook — re-polls when outside the throttle window. */
    fun onForeground() {
        // The throttle is tested here, so check is forced to avoid testing it twice.
        if (AppUpdates.shouldCheck(lastCheckMs, clock())) scope.launch { check(force = true) }
    }

    /**
     * Fetches the app policy and updates the gates, soft update and notices.
     * Network and API failures keep the last cached doc.
     */
    suspend fun check(force: Boolean = false) {
        if (!force && !AppUpdates.shouldCheck(lastCheckMs, clock())) return
        // A second caller returns at once rather than waiting for the running check.
        if (checking.value) return
        checking.value = true
        try {
          try {
            val reply = api.appPolicy(version, build)
            // Only a successful reply or an ApiException moves the throttle mark; an IOException
            // leaves it, so the next foreground tries again.
            lastCheckMs = clock()
            prefs.appPolicyJson = appJson.encodeToString(AppPolicyReply.serializer(), reply)
            // Captured before the gates are overwritten so a gated-to-clear transition can be
            // detected and [onRecovered] fires only on that change.
            val prevHadGate = upgrade.value != null || maintenance.value != null
            upgrade.value = AppUpdates.upgradeFrom(reply)
            // A null here also clears the stored block, so [restore] will not reload a lifted
            // gate.
            prefs.upgradeBlockJson = upgrade.value?.let { appJson.encodeToString(UpgradeBlock.serializer(), it) }
            maintenance.value = AppUpdates.maintenanceFrom(reply)
            applySoftAndNotices(reply)
            if (prevHadGate && upgrade.value == null && maintenance.value == null) onRecovered()
          } catch (e: IOException) {
            // Keep cached doc — transient offline, not an app outage.
          } catch (e: ApiException) {
            // The server rejected the poll; it still counts toward the throttle.
            lastCheckMs = clock()
          }
        } finally {
            // In finally so an unexpected exception cannot leave [checking] stuck at true, which
            // would turn every later check into a no-op.
            checking.value = false
        }
    }

    private fun applySoftAndNotices(reply: AppPolicyReply) {
        softRaw.value = AppUpdates.softFrom(reply)
        notices.value = reply.notices
        refreshSoft()
    }

    private fun refreshSoft() {
        val raw = softRaw.value
        // Visibility depends on the clock as well as the dismissal, so it is recomputed on each
        // apply and dismiss.
        val shown = if (AppUpdates.softVisible(raw, prefs.softDismissedVersion, prefs.softDismissedAt, clock()))
            raw else null
        soft.value = shown
    }

    /** × on the soft banner — remembers the dismissed version and time. */
    fun dismissSoft() {
        prefs.softDismissedVersion = softRaw.value?.version ?: ""
        prefs.softDismissedAt = clock()
        refreshSoft()
    }

    /** × on a server-notice card — dismissed forever on this device. */
    fun closeNotice(id: String) {
        prefs.noticesClosed = prefs.noticesClosed + id
    }

    /** Notice to show at sign-in that is not yet closed, or null. */
    fun noticeForSignIn(): PolicyNotice? =
        Notices.forSignIn(notices.value, prefs.noticesClosed)

    /** An API call came back blocked. An upgrade block is stored and, unless
     *  the policy was polled within the last minute, a re-fetch is scheduled;
     *  otherwise a maintenance block is recorded. */
    fun onApiBlock(e: ApiException) {
        if (e.upgradeRequired) {
            val b = AppUpdates.upgradeFrom(e)
            upgrade.value = b
            prefs.upgradeBlockJson = appJson.encodeToString(UpgradeBlock.serializer(), b)
            // Schedule a near-term explicit re-fetch so we get _other_ fields too.
            if (clock() - lastCheckMs > 60_000L) scope.launch { check(force = true) }
        } else if (e.maintenance) {
            // Maintenance is held only in memory; unlike the upgrade block it is not written to
            // prefs, so a restart opens without it.
            maintenance.value = AppUpdates.maintenanceFrom(e)
        }
    }

    /** Short-circuit a request synchronously if the gate is currently active
     *  and the call isn't on the exemption list. Pre-empts a doomed network
     *  round-trip and gives the UI a crisp synchronous answer. */
    fun gateFor(method: String, path: String): ApiException? {
        // Upgrade is tested first, so when both gates are set the caller gets 426, not 503.
        upgrade.value?.let { if (!AppUpdates.exempt(method, path))
            return ApiException("upgrade_required", 426, it.message.orEmpty()) }
        maintenance.value?.let { if (!AppUpdates.exemptInMaintenance(method, path))
            return ApiException("maintenance", 503, it.message.orEmpty()) }
        return null
    }
}
