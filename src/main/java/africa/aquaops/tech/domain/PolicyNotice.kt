package africa.aquaops.tech.domain

import kotlinx.serialization.Serializable

/**
 * A policy notice the app can show as a banner, with an optional call to action
 * (`ctaLabel` shown to the user, `ctaTarget` where it leads).
 */
@Serializable
data class PolicyNotice(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val severity: String = "info",
    val dismissible: Boolean = true,
    val ctaLabel: String? = null,
    val ctaTarget: String? = null,
)
