/*
 * Serializable branding values; defaults let decoding succeed when fields are absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class Branding(
    val name: String = "",
    val shortName: String = "",
    val logoUrl: String? = null,
    val primaryColor: String? = null,
)
