/*
 * Serializable pairing of a point list with an optional job id, which defaults to null when
 * absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportBody(
    val jobId: String? = null,
    val points: List<PointDto>,
)
