package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** One evidence category. Only `key` is required; absent fields fall back to the defaults below. */
@Serializable
data class EvidenceCategory(
    val key: String,
    val label: String = "",
    val kind: String = "photo",
    val clientVisible: Boolean = false,
)
