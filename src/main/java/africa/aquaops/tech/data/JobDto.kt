/*
 * Carries one job record through kotlinx.serialization JSON. Timestamps stay plain strings, and
 * checklist answers stay raw JSON elements keyed by string, so any answer shape passes through
 * unparsed.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id has no default, so it is the one key a decoded JSON object must contain; any absent key
 * takes its default here, such as priority "normal".
 */
@Serializable
data class JobDto(
    val id: String,
    val number: String = "",
    val clientId: String? = null,
    val clientName: String = "",
    val siteId: String? = null,
    val siteName: String = "",
    val assetId: String? = null,
    val assetName: String? = null,
    val serviceType: String = "",
    val status: String = "",
    val priority: String = "normal",
    val summary: String? = null,
    val scheduledAt: String? = null,
    val assignedTo: String? = null,
    val assigneeName: String? = null,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val checklistResults: Map<String, JsonElement> = emptyMap(),
    val signedBy: String? = null,
    val checklistUpdatedAt: String? = null,
    val awayReasonKey: String? = null,
    val awayNote: String? = null,
    val returnAt: String? = null,
    val visitCount: Int? = null,
    val updatedAt: String = "",
)
