package africa.aquaops.tech.domain

import africa.aquaops.tech.data.JobTransition
import africa.aquaops.tech.data.SiteCheckDto
import africa.aquaops.tech.data.TenantConfig
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * On-device site check. Pure: the position and the clock are passed in, so it tests without a GPS.
 */
object SiteCheck {
    /** Most of the reported accuracy that is subtracted from the distance as slack against GPS jitter. */
    const val SLACK_MAX_M = 100

    /** The transition's own flag decides when set; otherwise only the move to the started status asks. */
    fun asks(config: TenantConfig, t: JobTransition): Boolean {
        // A set flag wins even when it is false, overriding the started-status rule.
        if (t.siteCheck != null) return t.siteCheck
        return t.to == config.jobs.statusRoles.started
    }

    /**
     * [fix] null means no position.
     */
    fun compute(
        fix: CheckFix?,
        siteLat: Double?,
        siteLon: Double?,
        arrivingRadiusM: Int,
        closeRadiusM: Int,
        maxAgeSec: Int,
        nowMs: Long,
    ): SiteCheckResult {
        // Checked before the fix, so a missing site position wins over a missing fix; the accuracy
        // is still reported.
        if (siteLat == null || siteLon == null) {
            val acc = fix?.accuracyM?.let { Math.round(it).toInt() }
            return SiteCheckResult(SiteState.UNKNOWN, null, acc, reason = "no_site_position")
        }
        if (fix == null) {
            return SiteCheckResult(SiteState.UNKNOWN, null, null, reason = "no_position", source = "none")
        }
        val distance = Rate.distanceM(fix.latitude, fix.longitude, siteLat, siteLon)
        val acc = fix.accuracyM?.let { Math.round(it).toInt() }
        // Compared in fractional seconds, so a fix exactly maxAgeSec old still counts.
        if ((nowMs - fix.atMs) / 1000.0 > maxAgeSec) {
            return SiteCheckResult(SiteState.UNKNOWN, Math.round(distance).toInt(), acc, reason = "old_position")
        }
        // Accuracy is slack capped at SLACK_MAX_M: 150 m off with 40 m accuracy gives 110; with
        // 300 m accuracy gives 50. No accuracy means no slack.
        val effective = max(0.0, distance - min(SLACK_MAX_M.toDouble(), fix.accuracyM ?: 0.0))
        val state = when {
            effective <= arrivingRadiusM -> SiteState.AT_SITE
            effective <= closeRadiusM -> SiteState.NEAR_SITE
            else -> SiteState.AWAY
        }
        return SiteCheckResult(state, Math.round(distance).toInt(), acc)
    }

    /** Lift a server judgement into the same shape. */
    fun of(d: SiteCheckDto): SiteCheckResult = SiteCheckResult(
        state = SiteState.of(d.state),
        distanceM = d.distanceM,
        accuracyM = d.accuracyM,
        reason = d.reason,
        source = d.source,
    )

    fun distanceText(m: Int?): String? = when {
        m == null -> null
        // Rounds to the nearest 10 m and never shows less than 10: 4 gives "about 10 m", 996 gives
        // "about 1000 m".
        m < 1000 -> "about ${max(10, Math.round(m / 10.0).toInt() * 10)} m"
        else -> "about ${String.format(Locale.ENGLISH, "%.1f", m / 1000.0)} km"
    }

    /** The title and message for the arrival question, or null = no question needed. */
    fun warning(r: SiteCheckResult): Pair<String, String>? {
        val d = distanceText(r.distanceM)
        return when (r.state) {
            SiteState.AT_SITE -> null
            SiteState.NEAR_SITE -> {
                // Unknown distance leaves the message without the bracketed part.
                val s = d?.let { " ($it)" }.orEmpty()
                "Almost at the site" to "You are almost at the site$s. Mark as arrived?"
            }
            SiteState.AWAY -> "Are you sure you are here?" to "You are ${d ?: "far"} from the site."
            SiteState.UNKNOWN -> "We cannot tell where you are" to
                "Your position is not clear right now. Mark as arrived?"
        }
    }
}
