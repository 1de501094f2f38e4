package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Rate
import android.content.Context
import android.location.LocationManager
import kotlin.math.roundToInt

/**
 * Newest last known location across the enabled providers, without requesting a fix.
 * Null when no location is known or it cannot be read.
 */
internal object LastKnown {
    fun get(context: Context): Pair<Double, Double>? = try {
        val lm = context.getSystemService(LocationManager::class.java)
        // Only enabled providers count; the newest fix wins, whatever its accuracy.
        lm.getProviders(true)
            .mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { it.latitude to it.longitude }
    } catch (_: Throwable) {
        null // no permission or no location service: no result
    }

    /** "1.2 km away" / "450 m away" — plain words from coordinates. */
    fun kmText(from: Pair<Double, Double>?, lat: Double?, lon: Double?): String? {
        if (from == null || lat == null || lon == null) return null
        val meters = Rate.distanceM(from.first, from.second, lat, lon)
        // Below 950 m, rounded to 10 m: 447 m gives "450 m away". From 950 m, one decimal: 1234 m
        // gives "1.2 km away".
        return if (meters < 950) "${(meters / 10).roundToInt() * 10} m away"
        else "${"%.1f".format(meters / 1000)} km away"
    }
}
