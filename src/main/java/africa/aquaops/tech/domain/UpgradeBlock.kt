package africa.aquaops.tech.domain

import kotlinx.serialization.Serializable

/** Upgrade notice. Every field optional — render what is here. */
@Serializable
data class UpgradeBlock(
    val minVersion: String? = null,
    val storeUrl: String? = null,
    val message: String? = null,
    val deadline: String? = null,
)
