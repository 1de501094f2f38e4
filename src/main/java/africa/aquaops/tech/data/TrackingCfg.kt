package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** Live tracking policy. */
@Serializable
data class TrackingCfg(
    val activeStatuses: List<String> = listOf("en_route"),
    val pingIntervalSec: Int = 10,
    val maxAccuracyM: Int = 250,
    val arrivalRadiusM: Int = 150,
    val alwaysOn: Boolean = false,
    val windowDays: List<String> = listOf("mon", "tue", "wed", "thu", "fri", "sat"),
    val windowFrom: String = "07:00",
    val windowTo: String = "19:00",
    /** Idle ping interval in seconds; null when not set. */
    val idlePingIntervalSec: Int? = null,
    /** Proximity radii in metres. */
    val arrivingRadiusM: Int = 300,
    val closeRadiusM: Int = 1000,
    /** Maximum age, in seconds, for a site check. */
    val siteCheckMaxAgeSec: Int = 180,
)
