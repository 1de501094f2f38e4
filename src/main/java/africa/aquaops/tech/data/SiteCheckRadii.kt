/*
 * Serializable site-check thresholds; any field missing from decoded input takes its declared
 * default.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class SiteCheckRadii(
    val arrivingRadiusM: Int = 300,
    val closeRadiusM: Int = 1000,
    val maxAgeSec: Int = 180,
    val accuracySlackMaxM: Int = 100,
)
