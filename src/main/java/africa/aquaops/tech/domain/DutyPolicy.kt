package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.TrackingPolicyDto

/**
 * The tenant's duty policy as the app runs it: a plain window
 * (days · from · to · timezone) plus the cadence and distance
 * thresholds.
 */
data class DutyPolicy(
    val alwaysOn: Boolean,
    val timezone: String,
    val days: List<String>,
    val from: String,
    val to: String,
    val pingIntervalSec: Int,
    val idlePingIntervalSec: Int,
    val maxAccuracyM: Int,
    val arrivingRadiusM: Int,
    val closeRadiusM: Int,
    val siteCheckMaxAgeSec: Int,
) {
    companion object {
        /** From a tracking policy record. */
        internal fun of(p: TrackingPolicyDto) = DutyPolicy(
            alwaysOn = p.alwaysOn,
            timezone = p.timezone,
            days = p.window.days,
            from = p.window.from,
            to = p.window.to,
            pingIntervalSec = p.pingIntervalSec,
            idlePingIntervalSec = p.idlePingIntervalSec,
            maxAccuracyM = p.maxAccuracyM,
            arrivingRadiusM = p.siteCheck.arrivingRadiusM,
            closeRadiusM = p.siteCheck.closeRadiusM,
            siteCheckMaxAgeSec = p.siteCheck.maxAgeSec,
        )

        /** From the tenant config; a missing idle interval defaults to three pings, at least 30 s. */
        fun of(c: TenantConfig): DutyPolicy {
            val t = c.tracking
            return DutyPolicy(
                alwaysOn = t.alwaysOn,
                timezone = c.locale.timezone,
                days = t.windowDays,
                from = t.windowFrom,
                to = t.windowTo,
                pingIntervalSec = t.pingIntervalSec,
                idlePingIntervalSec =
                    t.idlePingIntervalSec ?: maxOf(30, t.pingIntervalSec * 3),
                maxAccuracyM = t.maxAccuracyM,
                arrivingRadiusM = t.arrivingRadiusM,
                closeRadiusM = t.closeRadiusM,
                siteCheckMaxAgeSec = t.siteCheckMaxAgeSec,
            )
        }
    }
}
