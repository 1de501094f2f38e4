package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * The tracking policy for a technician: whether tracking is always on, the
 * work [window] in the given [timezone], and the ping intervals and accuracy
 * limit to use.
 */
@Serializable
internal data class TrackingPolicyDto(
    val alwaysOn: Boolean = false,
    val timezone: String = "UTC",
    val window: PolicyWindow = PolicyWindow(),
    val insideWindowNow: Boolean = false,
    val sendWithoutJob: Boolean = false,
    val closesAt: String? = null,
    val nextOpensAt: String? = null,
    val pingIntervalSec: Int = 10,
    val idlePingIntervalSec: Int = 30,
    val maxAccuracyM: Int = 250,
    val siteCheck: SiteCheckRadii = SiteCheckRadii(),
    /** Server's current time. */
    val serverTime: String? = null,
)
