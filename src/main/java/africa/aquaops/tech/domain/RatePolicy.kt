/*
 * Holds the three sampling intervals, in seconds, that Rate.intervalFor chooses between.
 */
package africa.aquaops.tech.domain

data class RatePolicy(val fastSec: Double, val steadySec: Double, val idleSec: Double) {
    companion object {
        /**
         * With pingIntervalSec 8: fast is 5, steady is 8, and idle is max(25, 20) = 25.
         */
        fun of(pingIntervalSec: Int): RatePolicy = RatePolicy(
            fastSec = maxOf(3, minOf(5, pingIntervalSec)).toDouble(),
            steadySec = maxOf(5, pingIntervalSec).toDouble(),
            idleSec = maxOf(25.0, pingIntervalSec * 2.5),
        )

        /**
         * Fast and steady share one interval, and idle never drops below it.
         */
        fun duty(pingIntervalSec: Int, idlePingIntervalSec: Int): RatePolicy {
            val steady = maxOf(5, pingIntervalSec).toDouble()
            return RatePolicy(steady, steady, maxOf(steady, idlePingIntervalSec.toDouble()))
        }
    }
}
