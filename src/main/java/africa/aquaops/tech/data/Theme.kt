/*
 * Holds three string-to-string maps for light, dark and shared theme values.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Maps left out of the serialized input decode as empty.
 */
@Serializable
data class Theme(
    val light: Map<String, String> = emptyMap(),
    val dark: Map<String, String> = emptyMap(),
    val shared: Map<String, String> = emptyMap()
)
