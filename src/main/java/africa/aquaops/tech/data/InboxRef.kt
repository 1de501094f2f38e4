/*
 * Serializable four-string reference; each field defaults to empty when absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class InboxRef(
    val id: String = "",
    val key: String = "",
    val kind: String = "",
    val label: String = "",
)
