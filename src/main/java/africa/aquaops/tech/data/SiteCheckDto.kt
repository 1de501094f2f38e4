package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * On-site position verdict for a job. Every field has a default, so a partial
 * payload still deserializes.
 */
@Serializable data class SiteCheckDto(
    val jobId: String = "",
    val state: String = "unknown",
    val distanceM: Int? = null,
    val accuracyM: Int? = null,
    val source: String = "none",
    val positionAt: String? = null,
    val positionAgeSec: Int? = null,
    val reason: String? = null,
    val site: SiteCheckSite? = null,
    val radii: SiteCheckRadii? = null,
    val asksConfirmation: Boolean = false,
    val checkedAt: String? = null,
)
