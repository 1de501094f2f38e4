/*
 * Serializable metadata whose defaults let decoding succeed when any field is absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class InboxMeta(
    val type: String = "",
    val refs: List<InboxRef> = emptyList(),
    val count: Int? = null,
    val grouped: Boolean? = null,
)
