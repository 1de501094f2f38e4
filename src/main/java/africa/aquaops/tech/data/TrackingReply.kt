/*
 * Holds one job's serializable tracking state: status, optional distance and ETA, counts, and
 * whether and how often to keep pinging.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to those defaults.
 */
@Serializable
data class TrackingReply(
    val jobId: String = "",
    val number: String = "",
    val status: String = "",
    val distanceM: Int? = null,
    val etaMinutes: Int? = null,
    val arrived: Boolean = false,
    val accepted: Int = 0,
    val ignored: Int = 0,
    val shouldContinue: Boolean = true,
    val pingIntervalSec: Int? = null,
    val siteProximity: String? = null
)
