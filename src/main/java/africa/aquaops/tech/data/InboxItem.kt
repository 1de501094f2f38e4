/*
 * Holds one inbox entry as an immutable serializable value.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so input that omits them still decodes.
 */
@Serializable
data class InboxItem(
    val id: String,
    val event: String = "",
    val title: String = "",
    val body: String = "",
    val link: String? = null,
    val critical: Boolean = false,
    val meta: InboxMeta? = null,
    val read: Boolean = false,
    val createdAt: String = "",
)
