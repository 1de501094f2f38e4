package africa.aquaops.tech.tracking

import africa.aquaops.tech.domain.CheckFix
import africa.aquaops.tech.domain.SiteHere

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A current, precise position for "We are here": listens for up to [SiteHere.ASK_TOTAL_MS] and
 * keeps the most accurate fix, stopping early once one is exact enough.
 */
class FreshFix(private val context: Context) {

    /**
     * The best fix found, or null when none came (or no location permission is held).
     * [onProgress] gets the best accuracy so far each time it improves.
     */
    @SuppressLint("MissingPermission")
    suspend fun best(onProgress: (Double?) -> Unit): CheckFix? {
        if (!context.hasFineLocation() && !context.hasCoarseLocation()) return null
        val lm = context.getSystemService(LocationManager::class.java)
        var best: CheckFix? = null
        val exact = CompletableDeferred<Unit>()
        val listener = LocationListener { l ->
            val fix = CheckFix(l.latitude, l.longitude, if (l.hasAccuracy()) l.accuracy.toDouble() else null, System.currentTimeMillis())
            val was = best
            // A fix without an accuracy only wins when there is nothing else.
            if (was == null || (fix.accuracyM ?: Double.MAX_VALUE) < (was.accuracyM ?: Double.MAX_VALUE)) {
                best = fix
                onProgress(fix.accuracyM)
            }
            if (SiteHere.accurateEnough(best?.accuracyM)) exact.complete(Unit)
        }
        try {
            // Every enabled provider the permissions allow, the passive one aside.
            lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }.forEach {
                lm.requestLocationUpdates(it, 1_000L, 0f, listener, Looper.getMainLooper())
            }
            withTimeoutOrNull(SiteHere.ASK_TOTAL_MS) { exact.await() }
        } finally {
            lm.removeUpdates(listener)
        }
        return best
    }
}
