/*
 * Serializable site name and coordinates; fields absent from decoded input take their declared
 * defaults.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class SiteCheckSite(
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
)
