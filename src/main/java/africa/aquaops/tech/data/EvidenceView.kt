/*
 * Groups evidence rule views with string-keyed integer counts and a separate total.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class EvidenceView(
    val rules: List<EvidenceRuleView> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
    val total: Int = 0,
)
