/*
 * Holds a serializable enabled flag and an optional client id, and any field missing from the
 * input decodes as false or null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class GoogleProviders(
    val enabled: Boolean = false,
    val clientId: String? = null
)
