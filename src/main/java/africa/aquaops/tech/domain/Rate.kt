/*
 * Chooses how often to sample position from a speed in metres per second: classOf buckets the
 * speed as fast, steady or idle, and intervalFor returns the matching RatePolicy interval. Also
 * gives the haversine distance between two points and a capped exponential backoff.
 */
package africa.aquaops.tech.domain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Rate {
    const val FAST_MPS = 5.0
    const val IDLE_MPS = 1.0
    const val MOVED_METRES = 40.0
    const val MIN_GAP_SEC = 3.0

    fun classOf(speedMps: Double?): SpeedClass = when {
        speedMps == null -> SpeedClass.STEADY // unknown speed counts as steady
        speedMps >= FAST_MPS -> SpeedClass.FAST
        speedMps < IDLE_MPS -> SpeedClass.IDLE
        else -> SpeedClass.STEADY
    }

    fun intervalFor(speedMps: Double?, policy: RatePolicy): Double = when (classOf(speedMps)) {
        SpeedClass.FAST -> policy.fastSec
        SpeedClass.STEADY -> policy.steadySec
        SpeedClass.IDLE -> policy.idleSec
    }

    const val MAX_PLAUSIBLE_MPS = 60.0

    private const val EARTH_M = 6.371e6

    /** Great-circle distance in metres (haversine). */
    fun distanceM(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).pow(2)
        // Clamping sqrt(h) at 1 keeps rounding from pushing asin outside its domain near antipodal
        // points.
        return 2 * EARTH_M * asin(minOf(1.0, sqrt(h)))
    }

    /**
     * Zero or one failure gives 2, five give 32, and six would give 64 but is capped to 60.
     */
    fun backoffSec(failures: Int): Int = minOf(60, 2.0.pow(maxOf(1, failures)).toInt())
}
