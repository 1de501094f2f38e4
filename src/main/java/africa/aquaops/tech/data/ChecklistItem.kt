package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * A single checklist line item.
 *
 * @property key identifier for this line within the template; the only required wire field.
 * @property label human-readable prompt shown to the technician.
 * @property type the item type as a raw wire string; defaults to "text".
 * @property required whether the technician must answer it.
 * @property unit optional unit hint for numeric answers.
 * @property options optional choice list.
 * @property qualityParameter optional water-quality parameter code this line measures.
 * @property evidenceCategory optional media category wire string this line relates to.
 */
@Serializable
data class ChecklistItem(
    val key: String,
    val label: String = "",
    val type: String = "text",
    val required: Boolean = false,
    val unit: String? = null,
    val options: List<String>? = null,
    val qualityParameter: String? = null,
    val evidenceCategory: String? = null,
)
