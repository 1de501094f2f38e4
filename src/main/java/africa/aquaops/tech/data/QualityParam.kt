/*
 * Serializable description of one measured parameter with label, unit, decimal places and optional
 * excellent, good and fair bands.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Only key is required, so other fields take defaults when absent.
 */
@Serializable
data class QualityParam(
    val key: String,
    val label: String = "",
    val unit: String = "",
    val decimals: Int = 0,
    val excellent: QualityBand? = null,
    val good: QualityBand? = null,
    val fair: QualityBand? = null,
)
