/*
 * Serializable reply pairing a TenantConfig with a Theme; either one missing from the input
 * decodes to its default instance.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfigReply(
    val config: TenantConfig = TenantConfig(),
    val theme: Theme = Theme(),
)
