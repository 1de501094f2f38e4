/*
 * Holds a serializable key and label, and any field missing from the input decodes as an empty
 * string.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class FlowRef(
    val key: String = "",
    val label: String = ""
)
