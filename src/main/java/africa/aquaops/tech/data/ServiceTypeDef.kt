/*
 * Serializable definition of a service type; every field except key has a default, so data that
 * omits them still decodes.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ServiceTypeDef(
    val key: String,
    val label: String = "",
    val requiresSignature: Boolean = false,
    val checklistTemplateKey: String? = null,
    val evidence: List<EvidenceNeed> = emptyList(),
)
