/*
 * Serializable pairing of a category with its minimum count, which defaults to one.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceNeed(val category: String, val min: Int = 1)
