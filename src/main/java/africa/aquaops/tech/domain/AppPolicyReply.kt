package africa.aquaops.tech.domain

import kotlinx.serialization.Serializable

/**
 * App policy reply: minimum and recommended app versions, maintenance info and in-app notices.
 * Every field has a default, so missing keys fall back to it when parsing.
 */
@Serializable
data class AppPolicyReply(
    val status: String = "ok",
    val platform: String = "",
    val minVersion: String? = null,
    val recommendedVersion: String? = null,
    val deadline: String? = null,
    val storeUrl: String? = null,
    val message: String? = null,
    val serverTime: String? = null,
    val maintenance: MaintenanceInfo = MaintenanceInfo(),
    val notices: List<PolicyNotice> = emptyList()
)
