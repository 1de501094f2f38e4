package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Unified activity entry. `kind` names the entry type; `data` holds
 * kind-specific extras (see [replyTo] for the reply link read from it).
 */
@Serializable
data class TimelineEntry(
    val id: String,
    val kind: String = "",
    val at: String = "",
    val actorName: String? = null,
    val title: String = "",
    val body: String? = null,
    val clientVisible: Boolean = false,
    val data: JsonObject = JsonObject(emptyMap()),
    val actorRole: String? = null,
    // Explicit reply link; see [replyTo].
    val replyToId: String? = null,
    val quote: NoteQuote? = null,
) {
    /** Note id this entry is a reply to, or null. Falls back to a string
     *  `replyTo` value in [data] when [replyToId] is absent. */
    val replyTo: String? get() = replyToId ?: (data["replyTo"] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
