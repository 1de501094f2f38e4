package africa.aquaops.tech.domain

import kotlinx.serialization.Serializable

/**
 * An announcement as received from the backend. [scope] defaults to
 * `"company"` and [severity] to `"info"`. [seenAt] is null until the
 * announcement has been marked seen.
 */
@Serializable
data class Announcement(
    val id: String = "",
    val scope: String = "company",
    val title: String = "",
    val body: String = "",
    val severity: String = "info",
    val dismissible: Boolean = true,
    val requireAcknowledge: Boolean = false,
    val ctaLabel: String? = null,
    val ctaTarget: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val createdAt: String = "",
    val seenAt: String? = null,
)
