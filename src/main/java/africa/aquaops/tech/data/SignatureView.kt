/*
 * Serializable record of one signature's signer, role, time and current flag.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; missing fields take these defaults.
 */
@Serializable
data class SignatureView(
    val id: String,
    val signerName: String = "",
    val signerRole: String? = null,
    val signedAt: String = "",
    val current: Boolean = false,
)
