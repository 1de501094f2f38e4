/*
 * Serializable numeric range held as min and max doubles.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class QualityBand(
    val min: Double,
    val max: Double,
)
