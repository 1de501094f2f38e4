package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A checklist in progress.
 *
 * Results keep the raw JSON values per item key.
 */
@Serializable
data class ChecklistDraft(
    val results: Map<String, JsonElement> = emptyMap(),
    val signedBy: String? = null,
)
