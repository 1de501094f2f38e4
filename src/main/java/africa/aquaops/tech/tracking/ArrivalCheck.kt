package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.AppDb
import africa.aquaops.tech.data.AquaApi
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.MovePosition
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.TrackingCfg
import africa.aquaops.tech.domain.CheckFix
import africa.aquaops.tech.domain.SiteCheck
import africa.aquaops.tech.domain.SiteState

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Where the worker is relative to the job site.
 *
 * When the phone is online it asks the backend for the site check; when it is
 * not, or the backend does not answer, it does the same sum on the phone from
 * the site the phone already holds.
 */
class ArrivalCheck(
    private val app: Application,
    private val db: AppDb,
    private val api: AquaApi,
) {
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(app) }

    /**
     * A current fix.
     *
     * A recent planted fix is used as is. Otherwise the phone asks for a
     * precise current position; the planted fix is kept as a fallback for the
     * case where no permission is granted or the OS has no current one to give.
     */
    suspend fun fix(): CheckFix? {
        val now = System.currentTimeMillis()

        val planted = Graph.lastFix.value?.takeIf { now - it.atMs <= FRESH_MS }
        if (planted != null) return planted

        // Without either permission the planted fix is returned even if stale. Callers apply their
        // own age limit.
        if (!app.hasFineLocation() && !app.hasCoarseLocation()) return Graph.lastFix.value

        // The 6 s limit matches the request's 6 s duration. On timeout the coroutine is cancelled,
        // which cancels the location request through the token, and the last planted fix is used
        // whatever its age.
        return withTimeoutOrNull(ASK_MS) { currentLocation() } ?: Graph.lastFix.value
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(): CheckFix? =
        suspendCancellableCoroutine { cont ->
            val cts = CancellationTokenSource()
            // Stops the OS request when the wait is abandoned, so the listeners do not fire for a
            // coroutine that has already ended.
            cont.invokeOnCancellation { cts.cancel() }

            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(10_000L)
                .setDurationMillis(ASK_MS)
                .build()

            try {
                fused.getCurrentLocation(request, cts.token)
                    .addOnSuccessListener { l ->
                        cont.resume(
                            l?.let {
                                CheckFix(
                                    it.latitude,
                                    it.longitude,
                                    if (it.hasAccuracy()) it.accuracy.toDouble() else null,
                                    System.currentTimeMillis(),
                                )
                            },
                        )
                    }
                    .addOnFailureListener { cont.resume(null) }
            } catch (e: Exception) {
                // A synchronous throw from the client ends the wait with no fix instead of leaving
                // the coroutine suspended.
                Log.w(TAG, "Could not ask for a position", e)
                cont.resume(null)
            }
        }

    /**
     * Answer "are you there?".
     *
     * If the phone is online the backend gets the last word. If not, or it
     * does not answer in time, the same arithmetic runs here from the
     * coordinates the phone already holds.
     */
    suspend fun check(job: JobDto, cfg: TenantConfig): ArrivalFound {
        val t = cfg.tracking
        val now = System.currentTimeMillis()
        val fix = fix()
        // A fix older than the tenant limit is not sent to the backend. For example, a limit of 30
        // s allows at most 30,000 ms.
        val pos = fix?.takeIf { now - it.atMs <= t.siteCheckMaxAgeSec * 1_000L }
            ?.let { MovePosition(it.latitude, it.longitude, it.accuracyM) }

        val fromServer = if (Graph.online.value) {
            runCatching {
                withTimeoutOrNull(ONLINE_MS) {
                    api.siteCheck(
                        job.id,
                        pos?.latitude,
                        pos?.longitude,
                        pos?.accuracyM,
                    )
                }
            }
                .onFailure {
                    Log.i(TAG, "Site check not answered, doing the sum on the phone: ${it::class.simpleName}")
                }
                .getOrNull()
        } else {
            null
        }

        // A null from the server means it was offline, timed out or failed. In each case the phone
        // does the sum from the job's cached coordinates.
        val check = fromServer?.let { SiteCheck.of(it) } ?: offline(job.id, fix, t, now)

        return ArrivalFound(check, pos)
    }

    private suspend fun offline(jobId: String, fix: CheckFix?, t: TrackingCfg, nowMs: Long) = run {
        val cached = db.jobs().get(jobId)

        SiteCheck.compute(
            fix,
            cached?.lat,
            cached?.lon,
            t.arrivingRadiusM,
            t.closeRadiusM,
            t.siteCheckMaxAgeSec,
            nowMs,
        )
    }

    /**
     * The phone's own view of how close the worker is to the site, for
     * painting the button while the worker is still walking in. Returns null
     * when there is no fix or site, or when the state is unknown.
     */
    fun proximity(fix: CheckFix?, lat: Double?, lon: Double?, cfg: TenantConfig, nowMs: Long): SiteState? {
        if (fix == null || lat == null || lon == null) return null

        val t = cfg.tracking
        val check = SiteCheck.compute(fix, lat, lon, t.arrivingRadiusM, t.closeRadiusM, t.siteCheckMaxAgeSec, nowMs)

        // UNKNOWN becomes null, so callers handle a single "no answer" case.
        return check.state.takeIf { it != SiteState.UNKNOWN }
    }

    companion object {
        private const val TAG = "ArrivalCheck"

        /** A planted fix younger than this is good enough to answer with. */
        private const val FRESH_MS = 20_000L

        /** How long the backend site check may take before the phone does the sum itself. */
        private const val ONLINE_MS = 5_000L

        /** How long to wait for a current position before falling back to the last fix. */
        private const val ASK_MS = 6_000L
    }
}
