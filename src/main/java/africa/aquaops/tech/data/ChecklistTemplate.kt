/*
 * Serializable checklist definition identified by key; label and items default to empty when
 * absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistTemplate(
    val key: String,
    val label: String = "",
    val items: List<ChecklistItem> = emptyList(),
)
