/*
 * Serializable reply whose google field falls back to GoogleProviders() when absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ProvidersReply(
    val google: GoogleProviders = GoogleProviders(),
)
