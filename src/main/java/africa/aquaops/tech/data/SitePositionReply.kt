/*
 * Serializable reply with a result string, a site, and distanceM defaulting to null when absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class SitePositionReply(
    val result: String,
    val distanceM: Int? = null,
    val site: SiteDto
)
