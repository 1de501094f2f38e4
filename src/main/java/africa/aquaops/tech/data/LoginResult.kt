/*
 * Holds a login response: user, tenant and companies, password-change and two-factor flags, a
 * challenge token, and access and refresh tokens with their lifetime.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a payload omits any of them.
 */
@Serializable
data class LoginResult(
    val emailStatus: EmailStatus? = null,
    val user: UserInfo? = null,
    val tenant: TenantInfo? = null,
    val companies: List<TenantInfo> = emptyList(),
    val mustChangePassword: Boolean = false,
    val twoFactorSetupRequired: Boolean = false,
    val twoFactorRequired: Boolean = false,
    val challengeToken: String? = null,
    val expiresIn: Int = 0,
    val accessToken: String? = null,
    val refreshToken: String? = null,
)
